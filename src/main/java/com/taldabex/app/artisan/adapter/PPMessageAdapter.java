/*
 * Binds message objects to list rows, reusing each row's views through a ViewHolder kept in the
 * row's tag. The list comes from setItems, which redraws, and getItems hands the same list back to
 * the base activity for paging.
 */
package com.taldabex.app.artisan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPMessage;

import java.util.ArrayList;

/**
 * Message rows: title, content, time and a red dot while unread.
 */
public class PPMessageAdapter extends PPBaseAdapter {

	private LayoutInflater mInflater = null;
	private ArrayList<PPMessage> mItems = null;

	public PPMessageAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void setItems(ArrayList items) {
		// The list is kept by reference, so the activity can append to it and pass the same object
		// again to redraw.
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public ArrayList getItems() {
		return mItems;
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
			convertView = mInflater.inflate(R.layout.layout_listview_item_message, parent, false);
			holder.mTitle = (TextView) convertView.findViewById(R.id.title);
			holder.mContent = (TextView) convertView.findViewById(R.id.content);
			holder.mTime = (TextView) convertView.findViewById(R.id.time);
			holder.mRedDot = convertView.findViewById(R.id.red_dot);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PPMessage message = mItems.get(position);
		holder.mTitle.setText(message.title);
		holder.mContent.setText(message.content);
		holder.mTime.setText(message.created_ts);
		// Only an is_read of "0" shows the dot; any other value, null included, hides it, and
		// INVISIBLE keeps the row layout fixed.
		holder.mRedDot.setVisibility("0".equals(message.is_read) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	private class ViewHolder {
		TextView mTitle;
		TextView mContent;
		TextView mTime;
		View mRedDot;
	}
}
