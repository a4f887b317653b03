/*
 * Wraps an AlertDialog that shows an inflated check-in layout with a description line. Touching
 * outside the dialog closes it. The constructor builds the dialog and inflates the view. display
 * fills in the text, shows the dialog, swaps in the layout and centers the window.
 */
package com.taldabex.app.artisan.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.taldabex.app.artisan.R;

public class PPCheckinDialog {
	
	private Context mContext = null;
	public Dialog mDialog = null;
	private String mDesc = null;
	public TextView mDescTextview = null;
	private View layout = null;
	
	/**
	 * 签到成功Dialog构造函数
	 * @param context
	 * 			当前Activity的Context
	 * */
	public PPCheckinDialog(Context context, String desc) {
		mContext = context;
		mDesc = desc;
		mDialog = new AlertDialog.Builder(mContext).create();
		mDialog.setCanceledOnTouchOutside(true);
		layout = LayoutInflater.from(mContext).inflate(R.layout.layout_view_checkin_succeed, null);
		mDescTextview = (TextView)layout.findViewById(R.id.checkin_desc);
	}
	
	public void dismiss() {
		mDialog.dismiss();
	}
	
	public void display() {
		// When the description is null, the text view keeps whatever the layout set.
		if (mDesc != null) {
			mDescTextview.setText(mDesc);
		}
		mDialog.show();
		// Set after show, because the AlertDialog installs its own content when first shown, which
		// would replace a view set earlier.
		mDialog.setContentView(layout);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.gravity = Gravity.CENTER;
		mDialog.getWindow().setAttributes(lp);
	}
}
