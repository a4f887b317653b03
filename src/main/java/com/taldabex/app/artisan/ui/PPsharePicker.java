/*
 * Shows a bottom-anchored share dialog and reports which share button was tapped. displayAlert
 * builds the dialog, keeps the caller's listener and points all four buttons at the shared
 * mClickListener. That listener turns the tapped button's id into a platform string, passes it on
 * and dismisses the dialog. Each call replaces the stored dialog and listener, so clicks report to
 * the latest caller.
 */
package com.taldabex.app.artisan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taldabex.app.artisan.R;

public class PPsharePicker {
	private Context mContext = null;
	private AlertDialog mDialog = null;
	private OnSelectedListener mListener = null;

	public void displayAlert(Context context, OnSelectedListener listener) {
		mListener = listener;
		mContext = context;
		mDialog = new AlertDialog.Builder(mContext).create();

		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.layout_share_picker, null);
		Button button = (Button) layout.findViewById(R.id.button_ok);
		button.setOnClickListener(mClickListener);

		button = (Button) layout.findViewById(R.id.button_share_weixin_friend);
		button.setOnClickListener(mClickListener);

		button = (Button) layout.findViewById(R.id.button_share_weixin_cycle);
		button.setOnClickListener(mClickListener);

		button = (Button) layout.findViewById(R.id.button_share_sina);
		button.setOnClickListener(mClickListener);

		mDialog.setCanceledOnTouchOutside(true);
		// The dialog is shown before setContentView so that the inflated layout replaces the
		// content the AlertDialog installs while showing.
		mDialog.show();
		mDialog.setContentView(layout);

		// Copies the current window attributes and overrides only size, gravity and animation, so
		// the sheet spans the screen width and slides in at the bottom.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		lp.windowAnimations = R.style.SlideDialog;
		mDialog.getWindow().setAttributes(lp);
	}

	public interface OnSelectedListener {
		void onSelected(String platformname);
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String platformname = null;
			switch (v.getId()) {
			case R.id.button_share_weixin_friend:
				platformname = "weixin_friend";
				break;
			case R.id.button_share_weixin_cycle:
				platformname = "weixin_cycle";
				break;
			case R.id.button_share_sina:
				platformname = "sina";
				break;
			}

			// button_ok leaves platformname null, so it only closes the dialog; a share button
			// notifies the listener before the dismiss.
			if (platformname != null && mListener != null) {
				mListener.onSelected(platformname);
			}
			mDialog.dismiss();
		}
	};
}
