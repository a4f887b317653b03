/*
 * Lists artists who have served, showing each PPNail's nickname beside its avatar in a rounded
 * image. Rows are recycled through a ViewHolder kept in the row's tag. The image view's tag
 * remembers the avatar last requested for it, so an unchanged avatar is not reloaded.
 */
package com.taldabex.app.artisan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPNail;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;

public class PPNailServicesedAdapter extends BaseAdapter
{
	private final Context mContext;
	private LayoutInflater mInflater = null;
	private ArrayList<PPNail> mItems = null;

	public PPNailServicesedAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	public void setItems(ArrayList<PPNail> items) {
		this.mItems = items;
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_listview_item_nail_serviced, parent, false);
			holder.mImageView = (RoundImageView) convertView.findViewById(R.id.nail_logo);
			holder.mTextView = (TextView) convertView.findViewById(R.id.nail_name);
			convertView.setTag(holder);
			// The 56dp corner radius is applied once per inflated row and kept on recycling.
			holder.mImageView.setRectAdius(Util.dp2px(mContext, 56));
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		PPNail ppNail = mItems.get(position);
		holder.mTextView.setText(ppNail.nickname);
		
		String avatar = ppNail.avatar;
		
		// avatar must be non-null. A row rebound to the same avatar skips the load. A different
		// avatar updates the tag first and then requests the image, with default_avatar for all
		// three config slots.
		if(!avatar.equals(holder.mImageView.getTag())){
			holder.mImageView.setTag(avatar);
			ImageCacheUtil.getInstance().displayImage(holder.mImageView, avatar, ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.default_avatar, R.drawable.default_avatar, R.drawable.default_avatar));
		}
		
		
		return convertView;
	}
	
	public class ViewHolder{
		RoundImageView mImageView;
		TextView mTextView;
	}
}
