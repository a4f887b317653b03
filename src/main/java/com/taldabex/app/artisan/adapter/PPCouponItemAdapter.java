/*
 * Renders a list of user coupons, one inflated row per coupon with a state image, price, validity
 * range, title, description and a category label. setItems swaps the backing list and refreshes
 * the view. getView binds each row through a ViewHolder cached in the row's tag and stores the
 * bound coupon in that holder. A touch listener is attached once per inflated row. On finger-up it
 * reads the holder's current coupon and passes it through showDetail to the registered
 * OnItemClickListener, if there is one.
 */
package com.taldabex.app.artisan.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPUserCoupon;
import com.taldabex.app.artisan.ui.PPImageView;

import java.util.ArrayList;

public class PPCouponItemAdapter extends BaseAdapter
{
	private final Context mContext;
	private LayoutInflater mInflater = null;
	private ArrayList<PPUserCoupon> mItems = null;
	private OnItemClickListener mListener = null;

	public OnItemClickListener getListener() {
		return mListener;
	}

	public void setListener(OnItemClickListener listener) {
		this.mListener = listener;
	}

	public PPCouponItemAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setItems(ArrayList<PPUserCoupon> items) {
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
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_listview_item_coupon, parent, false);
			
			holder.mRootView = convertView;
			holder.mCouponImage = (PPImageView) convertView.findViewById(R.id.coupon_image);
			holder.mPriceTextView = (TextView) convertView.findViewById(R.id.price);
			holder.mTimeTextView = (TextView) convertView.findViewById(R.id.time);
			holder.mTitleTextView = (TextView) convertView.findViewById(R.id.title);
			holder.mDescTextView = (TextView) convertView.findViewById(R.id.desc);
			holder.mTypeTextView = (TextView) convertView.findViewById(R.id.type);
			
			convertView.setTag(holder);
			// The listener is attached only when the row is first inflated and recycled rows reuse
			// it, so mCoupon is reassigned on every bind below.
			holder.setOnTouchListener();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PPUserCoupon coupon = mItems.get(position);
		holder.mCoupon = coupon;
		
		// stat must be a decimal integer string, otherwise parseInt throws; values outside 1 to 4
		// set no image.
		int stat = Integer.parseInt(coupon.stat);
		
		/* 优惠券状态:1未使用 2已冻结 3已使用 4已失效 */
		if (stat == 1) {
			holder.mCouponImage.setImageResource(R.drawable.my_coupon_not_use);
		} else if (stat == 2) {
			holder.mCouponImage.setImageResource(R.drawable.my_coupons_freeze);
		} else if (stat == 3) {
			holder.mCouponImage.setImageResource(R.drawable.my_coupons_already_use);
		} else if (stat == 4) {
			holder.mCouponImage.setImageResource(R.drawable.my_coupons_fail);
		}

		// The amount is parsed as a float and cast to int, so "12.9" shows as 12. The number is
		// wrapped in an h1 tag after the currency sign, which Html.fromHtml renders larger and
		// bold.
		holder.mPriceTextView.setText(Html.fromHtml(String.format("￥<h1>%d</h1>", (int) Float.parseFloat(coupon.amount))));
		// Shows the validity range as the start and end strings joined by a tilde, exactly as they
		// arrive.
		holder.mTimeTextView.setText(coupon.date_start + "~" + coupon.date_end);
		holder.mDescTextView.setText(coupon.description);
		holder.mTitleTextView.setText(coupon.title);
		
		// 0 is the general label. Other values are comma-separated codes, e.g. "1,3" gives
		// "[美甲,美睫]". Unknown codes add no name but keep their comma.
		if (coupon.category.equals("0")) {
			int categoryValue = Integer.parseInt(coupon.category);
			if (categoryValue == 0) {
				
				holder.mTypeTextView.setText("[通用]");
			}
		} else {
			
			String[] categoryList = coupon.category.split(",");
			int categoryInt = 0;
			String typesSting = "[";
			for (int i = 0; i < categoryList.length; i++) {
				// An empty segment counts as 0 and adds no name. split drops trailing empty
				// strings, so "1," gives "[美甲]", while an empty category gives one empty segment
				// and shows "[]".
				categoryInt = categoryList[i].length() == 0 ? 0 : Integer.parseInt(categoryList[i]);
				if (categoryInt == 1) {
					typesSting = typesSting + "美甲";
				} else if (categoryInt == 2) {
					typesSting = typesSting + "美足";
				} else if (categoryInt == 3) {
					typesSting = typesSting + "美睫";
				} else if (categoryInt == 4) {
					typesSting = typesSting + "脱毛";
				} else if (categoryInt == 5) {
					typesSting = typesSting + "护理";
				}
				// The last segment closes the bracket instead of adding a separator.
				if (i != categoryList.length - 1) {
					typesSting = typesSting + ",";
				} else {
					typesSting = typesSting + "]";
				}
			}
			holder.mTypeTextView.setText(typesSting);
		}
		return convertView;
	}

	//节点：查看详情
	protected void showDetail(PPUserCoupon coupon) {
		// With no listener registered the tap is ignored.
		if (mListener != null) {
			mListener.click(coupon);
		}
	}

	private class ViewHolder
	{
		public View mRootView;
		public PPUserCoupon mCoupon;
		
		PPImageView mCouponImage;
		TextView mPriceTextView;
		TextView mTimeTextView;
		TextView mTitleTextView;
		TextView mDescTextView;
		TextView mTypeTextView;
		
		
		/**
		 * Returning true consumes the whole gesture, so the row keeps receiving events after
		 * ACTION_DOWN and the view's own click handling does not run. The darkening from
		 * changeLight with -50 on press is removed on both ACTION_UP and ACTION_CANCEL. Any
		 * ACTION_UP opens the detail, wherever the finger lifted.
		 */
		public void setOnTouchListener() {
			mRootView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mCouponImage.changeLight(mCouponImage, -50);
						break;
					case MotionEvent.ACTION_UP:
						showDetail(mCoupon);
						mCouponImage.clearColorFilter();
						break;
					case MotionEvent.ACTION_CANCEL:
						mCouponImage.clearColorFilter();
						break;
					}
					return true;
				}
			});
		}
	}

	public interface OnItemClickListener
	{
		void click(PPUserCoupon coupon);
	}
}
