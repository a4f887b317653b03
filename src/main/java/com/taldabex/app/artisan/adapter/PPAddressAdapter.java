/*
 * List adapter that shows PPAddress entries, one row per address. setItems swaps the list and
 * refreshes the view; getView inflates a row only when none is recycled, caching its views in a
 * ViewHolder stored as the row's tag, then fills in the title and address text.
 */
package com.taldabex.app.artisan.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPAddress;

import java.util.ArrayList;

public class PPAddressAdapter extends PPBaseAdapter {

	private ArrayList<PPAddress> mItems = null;
	private LayoutInflater mInflater;
	private final Context mContext;
	private boolean mJustSelect = false;

	public PPAddressAdapter(Context context, boolean isjustSelect) {
		mJustSelect = isjustSelect;
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setJustSelect(boolean isjustSelect) {
		mJustSelect = isjustSelect;
	}

	@Override
	public void setItems(ArrayList items) {
		this.mItems = items;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		// A null list yields zero rows, so getView is not reached before setItems supplies a list.
		return mItems == null ? 0 : mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so ids change whenever the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_listview_item_search,
					parent, false);
			holder.mTitleTextView = (TextView) convertView.findViewById(R.id.title);
			holder.mAddressTextView = (TextView) convertView.findViewById(R.id.address);
			holder.mImageView = (ImageView) convertView.findViewById(R.id.image_selected);
			holder.setClickListener();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		PPAddress address = mItems.get(position);
		holder.mItem = address;
		// is_default must parse as an integer; any nonzero value, such as "1", marks the default
		// address with the check image and a pink label before the location.
		int is_default = Integer.parseInt(address.is_default);
		if (is_default != 0) {
			holder.mImageView.setVisibility(View.VISIBLE);
			holder.mTitleTextView.setText(Html.fromHtml("<font color='#FF6699'>[默认地址] </font>" + address.location));
		} else {
			// Both branches set visibility and text because a recycled row still carries the
			// previous address's state.
			holder.mImageView.setVisibility(View.GONE);
			holder.mTitleTextView.setText(address.location);
		}
		holder.mAddressTextView.setText(address.address);
		return convertView;
	}

	private class ViewHolder {
		PPAddress mItem;
		TextView mTitleTextView;
		TextView mAddressTextView;
		ImageView mImageView;

		public void setClickListener() {
			
		}
	}

	@Override
	public ArrayList getItems() {
		return mItems;
	}
}
