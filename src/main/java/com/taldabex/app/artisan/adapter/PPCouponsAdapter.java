/*
 * Turns a list of user coupons into small cards and tracks one selected index. setItems replaces
 * the list and drops a selection that no longer fits, and setSelectedIndex moves the selection;
 * both redraw. getView fills each card's amount, title and end date and switches the background
 * state and text colours by whether the position is selected.
 */
package com.taldabex.app.artisan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPUserCoupon;

import java.util.ArrayList;

/**
 * 下单页面的横向优惠券列表
 * 
 * One small card per coupon, positions map 1:1 to the list given to setItems. The card at
 * getSelectedIndex() is drawn selected (filled theme colour, white text); -1 means none.
 */
public class PPCouponsAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<PPUserCoupon> mItems = null;
	/** 当前选中的优惠券，-1表示未选 */
	private int mSelectedIndex = -1;

	public PPCouponsAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setItems(ArrayList<PPUserCoupon> items) {
		mItems = items;
		// A selection past the end of the new list is dropped.
		if (mItems == null || mSelectedIndex >= mItems.size()) {
			mSelectedIndex = -1;
		}
		notifyDataSetChanged();
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	/** 设置选中项（-1表示不选），并重绘 */
	public void setSelectedIndex(int index) {
		// There is no range check: an index that matches no position leaves every card unselected.
		mSelectedIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_listview_item_small_coupon, parent, false);
			holder.mPrice = (TextView) convertView.findViewById(R.id.price);
			holder.mTitle = (TextView) convertView.findViewById(R.id.title);
			holder.mTime = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PPUserCoupon coupon = mItems.get(position);
		holder.mPrice.setText("￥" + formatAmount(coupon.amount));
		holder.mTitle.setText(coupon.title);
		// A missing end date leaves the line blank instead of a label with no date.
		holder.mTime.setText(coupon.date_end == null ? "" : "有效期至" + coupon.date_end);

		// The background is a selector on state_selected; the texts switch colour with it.
		boolean selected = (position == mSelectedIndex);
		convertView.setSelected(selected);
		// Each text colour is set in both states, because a recycled card would otherwise keep the
		// colours of its last position.
		int textColor = selected ? Color.WHITE : 0xFFFF3C8F;
		holder.mPrice.setTextColor(textColor);
		holder.mTitle.setTextColor(selected ? Color.WHITE : 0xFF333333);
		holder.mTime.setTextColor(selected ? Color.WHITE : 0xFF999999);
		return convertView;
	}

	/** "12.0" shows as 12, "12.5" stays 12.5 */
	private String formatAmount(String amount) {
		if (amount == null) {
			return "";
		}
		try {
			float value = Float.parseFloat(amount);
			// The int cast truncates, so only whole values pass this test; other values keep the
			// original string and its exact digits.
			if (value == (int) value) {
				return String.valueOf((int) value);
			}
		} catch (NumberFormatException e) {
			// shown as sent
		}
		// Unparseable text and fractional amounts both end up here unchanged.
		return amount;
	}

	private class ViewHolder {
		TextView mPrice;
		TextView mTitle;
		TextView mTime;
	}
}
