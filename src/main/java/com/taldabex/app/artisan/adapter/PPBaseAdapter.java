/*
 * Base adapter that adds an item-list contract (setItems and getItems) and a stored server
 * response time on top of BaseAdapter; subclasses keep the actual rows.
 */
package com.taldabex.app.artisan.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 列表/网格的基础适配器
 * 
 * PPBaseActivity keeps one of these as mAdapter: subclasses hold the rows, and finishLoading
 * reads getItems().size() as the next paging offset (null counts as 0).
 */
public abstract class PPBaseAdapter extends BaseAdapter {

	/** 服务器返回的响应时间（订单倒计时等使用） */
	protected String mServerResponseTime = null;

	/** 设置数据 */
	public abstract void setItems(ArrayList items);

	/** 获取数据，可能为null */
	public abstract ArrayList getItems();

	/** 保存服务器的响应时间 */
	public void setServerResponseTime(String time) {
		// Stored as sent; nothing here parses it.
		mServerResponseTime = time;
	}

	public String getServerResponseTime() {
		return mServerResponseTime;
	}
}
