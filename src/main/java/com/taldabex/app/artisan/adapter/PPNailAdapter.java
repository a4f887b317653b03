/*
 * Lists nail artists in one of two row layouts chosen by the type passed to the constructor: type
 * 0 shows skill tags, and any other type shows an order button. setItems replaces the list and
 * refreshes the view. getView binds each PPNail to a recycled row through a ViewHolder kept in the
 * row's tag. The holder remembers the bound PPNail, so the order button's listener, attached once
 * per inflated row, passes the current artist to the registered OnClickListener.
 */
package com.taldabex.app.artisan.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPNail;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;

public class PPNailAdapter extends PPBaseAdapter
{
	private OnClickListener mListener = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<PPNail> mItems = null;
	/**
	 * Fixed at construction; it decides the layout for every row and whether skill tags are built.
	 */
	private int mAdapterType = 0;

	public OnClickListener getListener() {
		return mListener;
	}

	public void setListener(OnClickListener listener) {
		this.mListener = listener;
	}

	public PPNailAdapter(Context context, int type) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mAdapterType = type;
	}

	@Override
	public void setItems(ArrayList items) {
		this.mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public ArrayList getItems() {
		return this.mItems;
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
	public int getItemViewType(int position) {
		// Every row reports the same view type. This holds because mAdapterType never changes
		// after construction, so every recycled view was inflated from the same layout.
		return 0;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			
			if (mAdapterType == 0) {
				
				convertView = mInflater.inflate(R.layout.layout_listview_item_nail, parent, false);
				holder.mTagContainer = (LinearLayout) convertView.findViewById(R.id.nail_tag_container);
			} else {
				
				convertView = mInflater.inflate(R.layout.layout_listview_item_nail1, parent, false);
				holder.mButtonOrder = (Button) convertView.findViewById(R.id.button_order);
				// Only this layout has the order button; in the type 0 layout mButtonOrder stays
				// null and no listener is set.
				holder.setOnClickListener();
			}
			
			holder.mNailLogo = (RoundImageView) convertView.findViewById(R.id.nail_logo);
			holder.mGrade = (ImageView) convertView.findViewById(R.id.authen_superstar);
			holder.mNailName = (TextView) convertView.findViewById(R.id.nail_name);
			holder.mNailDistance = (TextView) convertView.findViewById(R.id.nail_distance);
			holder.mNailNumbers = (TextView) convertView.findViewById(R.id.nail_order_numbers);
			
			convertView.setTag(holder);

			holder.mNailLogo.setRectAdius(Util.dp2px(mContext, 79));
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PPNail nail = mItems.get(position);
		holder.mItem = nail;

		// avatar must be non-null. The logo is reloaded only when the avatar differs from the one
		// recorded in the image view's tag.
		if (!nail.avatar.equals(holder.mNailLogo.getTag())) {

			holder.mNailLogo.setTag(nail.avatar);

			ImageCacheUtil.getInstance().displayImage(holder.mNailLogo, nail.avatar,
					ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.default_avatar, R.drawable.default_avatar, R.drawable.default_avatar));
		}

		holder.mNailName.setText(nail.nickname);
		holder.mNailNumbers.setText("共接单" + nail.order_num + "次");
		
		// Both a null value and the literal text "null" hide the distance.
		if (nail.distance != null && !"null".equals(nail.distance)) {
			
			holder.mNailDistance.setVisibility(View.VISIBLE);
			holder.mNailDistance.setText("距离" + nail.distance + "公里");
		} else {
			holder.mNailDistance.setVisibility(View.GONE);
		}
		
		// Reset before the check because a recycled row may still show the mark from its previous
		// artist. When grade is present it must parse as an integer.
		holder.mGrade.setVisibility(View.GONE);
		/* 认证分级为3时显示认证标识 */
		if (nail.grade != null && Integer.parseInt(nail.grade) == 3) {
			
			holder.mGrade.setVisibility(View.VISIBLE);
		}
		
		if (mAdapterType == 0) {
			
			// Clears tags left by the previous artist in a recycled row before adding this
			// artist's tags.
			holder.mTagContainer.removeAllViews();
			
			if (nail.skill != null && nail.skill.length() > 0) {
				
				// Each comma-separated code becomes one tag with a 7dp right margin.
				// Integer.valueOf throws on a non-numeric segment such as the empty one in "1,,3",
				// while a trailing comma is dropped by split.
				String[] skills = nail.skill.split(",");
				for (String indexString : skills) {
					
					TextView tagbutton = getTagButton(Integer.valueOf(indexString));
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 0, Util.dp2px(mContext, 7), 0);
					holder.mTagContainer.addView(tagbutton, layoutParams);
				}
			}
		}
		return convertView;
	}

	/**
	 * Codes outside 1 to 5 still produce a tag with the background but no text. setTextSize(11) is
	 * in scaled pixels.
	 */
	private TextView getTagButton(int index) {

		TextView tagbutton = new TextView(mContext);
		tagbutton.setGravity(Gravity.CENTER);
		tagbutton.setBackgroundResource(R.drawable.icon_list_classify);
		String text = "";
		/* 艺人技能: 1-美甲 2-美足 3-美睫 4-脱毛  5-护理 */
		switch (index) {
		case 1:
			text = "美甲";
			break;
		case 2:
			text = "美足";
			break;
		case 3:
			text = "美睫";
			break;
		case 4:
			text = "脱毛";
			break;
		case 5:
			text = "护理";
			break;
		default:
			break;
		}
		tagbutton.setText(text);
		tagbutton.setTextColor(mContext.getResources().getColor(R.color.theme_color_AAAAAA));
		tagbutton.setTextSize(11);
		return tagbutton;
	}

	class ViewHolder
	{
		RoundImageView mNailLogo;

		ImageView mGrade;

		PPNail mItem;
		TextView mNailName;
		TextView mNailDistance;
		TextView mNailNumbers;

		LinearLayout mTagContainer;
		
		Button mButtonOrder;
		
		/**
		 * Guarded because only the non-zero type inflates a button.
		 */
		private void setOnClickListener() {
			
			if (mButtonOrder != null) {
				mButtonOrder.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// mItem is read at click time, so the tap reports whichever artist the row
						// currently shows.
						if (mListener != null) {
							mListener.click(mItem);
						}
					}
				});
			}
		}
	}

	public interface OnClickListener
	{
		/** 点击Item **/
		void click(PPNail nail);
	}
}
