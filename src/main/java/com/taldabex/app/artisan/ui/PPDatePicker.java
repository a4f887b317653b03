/*
 * Builds a fresh dialog on each displayAlert call. initDates fills index-aligned value and label
 * lists, two WheelViews show labels through TextAdapter, and OK maps the wheels' current indexes
 * back to the stored date value and to START_HOUR plus the hour index. Once shown, the dialog's
 * window is widened to the screen and anchored at the bottom.
 */
package com.taldabex.app.artisan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.ui.wheel.widget.WheelView;
import com.taldabex.app.artisan.ui.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 预约日期和时间选择器
 * 
 * A bottom dialog with two wheels: the date (the DAYS days from tomorrow on) and the hour
 * (START_HOUR to END_HOUR). OK gives the date as "yyyy-MM-dd" and the hour as an int, e.g.
 * ("2015-06-02", 9), then closes the dialog.
 */
public class PPDatePicker {

	public static interface OnSelectedDateListener {
		void onSelected(String date, int time);
	}

	/** 可选的天数（从明天开始） */
	public static final int DAYS = 7;
	/** 最早的预约时间 */
	public static final int START_HOUR = 9;
	/** 最晚的预约时间 */
	public static final int END_HOUR = 21;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, since Calendar numbers Sunday as 1.
	 */
	private static final String[] WEEK_DAYS = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	private Context mContext = null;
	private WheelView mDateWheel = null;
	private WheelView mTimeWheel = null;
	private AlertDialog mDialog = null;

	/** 日期值（yyyy-MM-dd） */
	private ArrayList<String> mDates = new ArrayList<String>();
	/** 日期显示文字 */
	private ArrayList<String> mDateLabels = new ArrayList<String>();

	public PPDatePicker() {

	}

	/**
	 * Cleared first so repeated calls don't append. Each step moves the same calendar one more
	 * day, so entry i-1 is i days from now. mDates and mDateLabels stay index-aligned, which the
	 * OK handler relies on, and the first two labels use the words for tomorrow and the day after
	 * instead of weekday names.
	 */
	private void initDates() {
		mDates.clear();
		mDateLabels.clear();
		SimpleDateFormat valueFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		SimpleDateFormat labelFormat = new SimpleDateFormat("MM月dd日", Locale.CHINA);
		Calendar calendar = Calendar.getInstance();
		for (int i = 1; i <= DAYS; i++) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			mDates.add(valueFormat.format(calendar.getTime()));
			String week = (i == 1) ? "明天" : (i == 2) ? "后天" : WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
			mDateLabels.add(labelFormat.format(calendar.getTime()) + " " + week);
		}
	}

	/**
	 * 显示选择器
	 * 
	 * @param context
	 *            - Activity的Context
	 */
	public void displayAlert(Context context, final OnSelectedDateListener listener) {
		mContext = context;
		initDates();
		mDialog = new AlertDialog.Builder(context).create();

		View layout = LayoutInflater.from(context).inflate(R.layout.layout_time_picker, null);
		mDateWheel = (WheelView) layout.findViewById(R.id.datePicker);
		mDateWheel.setViewAdapter(new TextAdapter(mContext, mDateLabels));
		mDateWheel.setVisibleItems(5);
		mDateWheel.setCurrentItem(0);

		ArrayList<String> hours = new ArrayList<String>();
		// END_HOUR is included, so the wheel has 13 entries; index i means hour START_HOUR + i,
		// which is how the OK handler converts it back.
		for (int hour = START_HOUR; hour <= END_HOUR; hour++) {
			hours.add(hour + ":00");
		}
		mTimeWheel = (WheelView) layout.findViewById(R.id.timePicker);
		mTimeWheel.setViewAdapter(new TextAdapter(mContext, hours));
		mTimeWheel.setVisibleItems(5);
		mTimeWheel.setCurrentItem(0);

		Button button = (Button) layout.findViewById(R.id.button_date_ok);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The date wheel shows mDateLabels, so its index maps straight into mDates.
					listener.onSelected(mDates.get(mDateWheel.getCurrentItem()),
							START_HOUR + mTimeWheel.getCurrentItem());
				}
				mDialog.dismiss();
			}
		});

		mDialog.setCanceledOnTouchOutside(true);
		// Shown before setContentView so the AlertDialog's own layout does not replace this one.
		mDialog.show();
		mDialog.setContentView(layout);
		// Window attributes are copied and edited only after show(), so the dialog spans the full
		// width and sits at the bottom.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		mDialog.getWindow().setAttributes(lp);
	}

	/** 文字列表的滚轮适配器 */
	private static class TextAdapter extends AbstractWheelTextAdapter {

		/**
		 * Kept as given, not copied; the date wheel shares mDateLabels with the picker.
		 */
		private ArrayList<String> mItems;

		TextAdapter(Context context, ArrayList<String> items) {
			super(context, R.layout.date_text_item);
			mItems = items;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return mItems.get(index);
		}

		@Override
		public int getItemsCount() {
			return mItems.size();
		}
	}
}
