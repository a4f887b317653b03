/*
 * Shows a list of labels, each a map whose "label_name" value becomes the row text and whose
 * "logo" value is loaded into a rounded image. Rows are recycled through a ViewHolder held in the
 * row's tag. The image view's own tag remembers the last logo requested for it.
 */
package com.taldabex.app.artisan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class PPLabelAdapter extends BaseAdapter
{
	private final Context mContext;
	private LayoutInflater mInflater = null;
	private ArrayList<HashMap<String, String>> mstyle = null;

	public PPLabelAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	public void setItems(ArrayList<HashMap<String, String>> items) {
		this.mstyle = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mstyle == null ? 0 : mstyle.size();
	}

	@Override
	public Object getItem(int position) {
		return mstyle.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_listview_item_label, parent, false);
			holder.mImageView = (RoundImageView) convertView.findViewById(R.id.label_logo);
			holder.mTextView = (TextView) convertView.findViewById(R.id.label_name);
			convertView.setTag(holder);
			// The 56dp corner radius is set once per inflated row, and recycled rows keep it.
			holder.mImageView.setRectAdius(Util.dp2px(mContext, 56));
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = mstyle.get(position);
		holder.mTextView.setText(map.get("label_name"));
		
		String logo = map.get("logo");
		// Each map needs a non-null "logo". The image is requested only when the logo differs from
		// the one recorded in the tag, so rebinding a recycled row to the same logo does not
		// reload it. The default_avatar drawable is passed for all three config slots.
		if(!logo.equals(holder.mImageView.getTag())){
			holder.mImageView.setTag(logo);
			ImageCacheUtil.getInstance().displayImage(holder.mImageView, logo, ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.default_avatar, R.drawable.default_avatar, R.drawable.default_avatar));
		}
		
		
		return convertView;
	}
	
	public class ViewHolder{
		RoundImageView mImageView;
		TextView mTextView;
	}
}
