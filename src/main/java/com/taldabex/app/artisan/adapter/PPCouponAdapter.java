package com.taldabex.app.artisan.adapter;

import android.content.Context;

import com.taldabex.app.artisan.ui.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;

/**
 * The simple Array wheel adapter
 * 
 * @param <T>
 *            the element type
 */
public class PPCouponAdapter<T> extends AbstractWheelTextAdapter {
	// items
	private ArrayList<T> items;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the current context
	 * @param items
	 *            the items
	 */
	public PPCouponAdapter(Context context, ArrayList<T> items) {
		super(context);

		this.items = items;
	}

	/**
	 * Indexes 0 to size-1 show the items. Index size is an extra last row whose text depends on
	 * whether the list is empty. Any other index gives null. For example, 2 coupons give 3 rows,
	 * with index 2 as the extra row.
	 */
	public CharSequence getItemText(int index) {
		int size = (null == items) ? 0 : items.size();
		if (index >= 0 && index < size) {
			T item = items.get(index);
			return item.toString();
		} else if (index == size) {
			return (0 == size?"暂无可用优惠券":"不选择优惠券");
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// One more than the list size, to make room for that extra row. A null list still reports
		// 1.
		return (null == items) ? 1 : items.size() + 1;
	}
}
