/*
 * Contract between a wheel widget and its data: the item count, a view for each index that may
 * reuse an older view, and observer registration so the wheel can be told when the data changes.
 */
package com.taldabex.app.artisan.ui.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮的数据接口
 */
public interface WheelViewAdapter {

	/** 数据数量 */
	int getItemsCount();

	/**
	 * 某一项的视图
	 * 
	 * @param index
	 *            the item index
	 * @param convertView
	 *            an old view to reuse, or null
	 * @param parent
	 *            the parent to take layout parameters from
	 * @return the view, or null if index is out of range
	 */
	View getItem(int index, View convertView, ViewGroup parent);

	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);
}
