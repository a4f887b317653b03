/*
 * Builds a centred message dialog from layout_dialog. The constructor creates the AlertDialog,
 * inflates the layout and fills in the title and message. display() then wires the two buttons and
 * shows the dialog. The public dialog, button and text fields can be changed between construction
 * and display(), because display() only sets listeners and visibility and leaves the texts alone.
 */
package com.taldabex.app.artisan.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.taldabex.app.artisan.R;

/**
 * 通用提示对话框（标题、内容、取消和确定按钮）
 * 
 * A null title keeps the layout's default title. The dialog is created in the constructor, so
 * mDialog, okButton and titleTextView can be changed before display().
 */
public class PPDialog {
	private Context mContext = null;
	public Dialog mDialog = null;

	public Button cancelButton = null;
	public Button okButton = null;
	public TextView titleTextView = null;
	public TextView messageTextView = null;

	private View layout = null;

	public PPDialog(Context context, String title, String message) {
		this.mContext = context;

		// The dialog is only created here, not shown; its content is replaced by layout after
		// show() in display().
		mDialog = new AlertDialog.Builder(mContext).create();
		mDialog.setCanceledOnTouchOutside(false);

		LayoutInflater inflaterDL = LayoutInflater.from(mContext);// 获取一个填充器
		// The layout is inflated without a parent, so it gets no container params until
		// setContentView attaches it.
		layout = inflaterDL.inflate(R.layout.layout_dialog, null);

		titleTextView = (TextView) layout.findViewById(R.id.title);
		messageTextView = (TextView) layout.findViewById(R.id.content);
		cancelButton = (Button) layout.findViewById(R.id.button_cancel);
		okButton = (Button) layout.findViewById(R.id.button_ok);

		if (title != null) {
			titleTextView.setText(title);
		}
		// A null message becomes an empty text, so placeholder text from the layout never shows.
		messageTextView.setText(message == null ? "" : message);
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * 显示对话框
	 * 
	 * A null listener hides its button.
	 */
	public void display(View.OnClickListener cancelListener, View.OnClickListener okListener) {
		// Neither branch dismisses the dialog; a listener that should close it must call dismiss()
		// itself.
		if (cancelListener != null) {
			cancelButton.setOnClickListener(cancelListener);
		} else {
			cancelButton.setVisibility(View.GONE);
		}

		if (okListener != null) {
			okButton.setOnClickListener(okListener);
		} else {
			okButton.setVisibility(View.GONE);
		}

		// show() must come before setContentView, or the AlertDialog's own content replaces it.
		mDialog.show();
		mDialog.setContentView(layout);

		// Copying the current attributes first keeps the window's other settings; only gravity is
		// changed.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.gravity = Gravity.CENTER;
		mDialog.getWindow().setAttributes(lp);
	}
}
