/*
 * Wraps an AlertDialog that shows an inflated payment layout with four selectable rows and
 * optional cancel and ok buttons. Clicking a row moves the highlighted indicator to that row and
 * records the matching method in the public mPayMethod, which the caller's ok listener can read.
 * The constructor wires up every view, so display can be called directly and dismiss closes the
 * dialog.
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
import android.widget.ImageView;

import com.taldabex.app.artisan.R;

public class PPPayDialog {
	public final static int PAY_METHOD_ALI = 1;
	public final static int PAY_METHOD_WEIXIN = 2;
	public final static int PAY_METHOD_BANK = 3;
	/**
	 * Starts at PAY_METHOD_ALI to match mCurrentIndicator starting on the ali row; both ali rows
	 * store this same value, so the four rows map to three values.
	 */
	public int mPayMethod = PAY_METHOD_ALI; // 1表示支付宝支付
											// 2表示微信支付
											// 3表示银联支付
	private Context mContext = null;
	public Dialog mDialog = null;

	public Button cancelButton = null;
	public Button okButton = null;

	/**
	 * Holds whichever indicator is highlighted, so selectPayMethod can reset it to the default
	 * image before moving on.
	 */
	private ImageView mCurrentIndicator = null;
	private ImageView mIndicatorAli = null;
	private ImageView mIndicatorAliWeb = null;
	private ImageView mIndicatorWeixin = null;
	private ImageView mIndicatorBank = null;

	private View layout = null;

	public PPPayDialog(Context context) {
		this.mContext = context;

		mDialog = new AlertDialog.Builder(mContext).create();
		// Touching outside closes the dialog without calling either button listener.
		mDialog.setCanceledOnTouchOutside(true);

		LayoutInflater inflaterDL = LayoutInflater.from(mContext);// 获取一个填充器
		layout = inflaterDL.inflate(R.layout.layout_view_pay, null);

		cancelButton = (Button) layout.findViewById(R.id.button_cancel);
		okButton = (Button) layout.findViewById(R.id.button_ok);

		mIndicatorAli = (ImageView) layout.findViewById(R.id.order_indicator_ali);
		mIndicatorAliWeb = (ImageView) layout.findViewById(R.id.order_indicator_ali_web);
		mIndicatorWeixin = (ImageView) layout.findViewById(R.id.order_indicator_weixin);
		mIndicatorBank = (ImageView) layout.findViewById(R.id.order_indicator_bank);
		mCurrentIndicator = mIndicatorAli;

		View _View = layout.findViewById(R.id.order_pay_ali);
		_View.setOnClickListener(onButtonClickListener);

		_View = layout.findViewById(R.id.order_pay_ali_web);
		_View.setOnClickListener(onButtonClickListener);

		_View = layout.findViewById(R.id.order_pay_weixin);
		_View.setOnClickListener(onButtonClickListener);

		_View = layout.findViewById(R.id.order_pay_bank);
		_View.setOnClickListener(onButtonClickListener);

	}

	/**
	 * Works only after display has shown the dialog once, though dismiss on a dialog not showing
	 * is harmless.
	 */
	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * A null listener hides its button with GONE; nothing here makes it visible again, so a later
	 * display call with that listener set still leaves it hidden.
	 */
	public void display(View.OnClickListener cancelListener, View.OnClickListener okListener) {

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

		mDialog.show();
		// The layout is set after show(), so it replaces the alert's own content in the window
		// created by show().
		mDialog.setContentView(layout);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copying the current attributes first keeps the window's other settings and changes only
		// gravity to center.
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.gravity = Gravity.CENTER;
		mDialog.getWindow().setAttributes(lp);
	}

	/**
	 * Only the four payment rows use this listener; the switch ignores any other id.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.order_pay_ali:
			case R.id.order_pay_ali_web:
			case R.id.order_pay_weixin:
			case R.id.order_pay_bank:
				selectPayMethod(v.getId());
				break;
			}
		}
	};

	/**
	 * Resets the old indicator first, then highlights the new one, so exactly one row looks
	 * selected; clicking the selected row again resets and re-highlights that same row.
	 */
	private void selectPayMethod(int rid) {
		mCurrentIndicator.setImageResource(R.drawable.order_payment_defoult);
		switch (rid) {
		case R.id.order_pay_ali:
			mCurrentIndicator = mIndicatorAli;
			mPayMethod = PAY_METHOD_ALI;
			break;
		case R.id.order_pay_ali_web:
			// Web pay is Alipay too.
			mCurrentIndicator = mIndicatorAliWeb;
			mPayMethod = PAY_METHOD_ALI;
			break;
		case R.id.order_pay_weixin:
			mCurrentIndicator = mIndicatorWeixin;
			mPayMethod = PAY_METHOD_WEIXIN;
			break;
		case R.id.order_pay_bank:
			mCurrentIndicator = mIndicatorBank;
			mPayMethod = PAY_METHOD_BANK;
			break;
		}
		mCurrentIndicator.setImageResource(R.drawable.order_payment_pressed);
	}

}
