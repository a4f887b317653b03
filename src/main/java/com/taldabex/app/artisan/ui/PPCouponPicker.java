/*
 * Bottom-anchored dialog with a wheel of coupons. setItems must supply the list before
 * displayAlert, which builds a new dialog on every call. Pressing the confirm button reports the
 * wheel's current choice through OnSelectedListener, then closes the dialog. The wheel's adapter
 * is built from the same list the click handler indexes into.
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
import com.taldabex.app.artisan.adapter.PPCouponAdapter;
import com.taldabex.app.artisan.bean.PPUserCoupon;
import com.taldabex.app.artisan.ui.wheel.widget.WheelView;

import java.util.ArrayList;

/**
 * 优惠券选择器
 * 
 * 
 */
public class PPCouponPicker {
	
	public static interface OnSelectedListener {
		void onSelected(Object item);
	}
	
	private Context 			mContext = null;
	private WheelView       	mCoupon = null;
	private ArrayList<PPUserCoupon> 	mItems = null;
	private AlertDialog        	mDialog = null;
	
	public PPCouponPicker() {
		
	}
	
	public void setItems(ArrayList<PPUserCoupon> items) {
		mItems = items;
	}
	
	/**
	 * 显示选择器
	 * 
	 * @param context
	 *            - Activity的Context
	 */
	public void displayAlert(Context context, final OnSelectedListener listener) {
		mContext = context;
		mDialog = new AlertDialog.Builder(context).create();
		
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_coupon_picker, null);
		mCoupon = (WheelView)layout.findViewById(R.id.couponPicker);
		mCoupon.setViewAdapter(new PPCouponAdapter<PPUserCoupon>(mContext, mItems));
		
		Button button = (Button)layout.findViewById(R.id.button_date_ok);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if (listener != null) {
					// An index equal to the list size, one past the last coupon, is reported as
					// null. With 3 coupons, index 3 gives null and index 1 gives the second
					// coupon.
					if (mCoupon.getCurrentItem() == mItems.size()) {
						listener.onSelected(null);
					} else {
						if (mItems != null) {
							listener.onSelected(mItems.get(mCoupon.getCurrentItem()));
						}
					}
				}
				// Runs whether or not a listener was given, so the button always closes the
				// dialog.
				mDialog.dismiss();
			}
		});

		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
		// As with other AlertDialogs here, the content is set only after show so that it is not
		// replaced by the dialog's own layout.
		mDialog.setContentView(layout);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		// Full screen width at the bottom edge, with the height following the wheel layout.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		mDialog.getWindow().setAttributes(lp);
	}
}
