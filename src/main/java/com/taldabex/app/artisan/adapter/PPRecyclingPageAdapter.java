/*
 * Supplies banner images to a pager from a list of URI strings. In infinite-loop mode it reports
 * Integer.MAX_VALUE pages and maps each pager position back onto the list with a modulo, so the
 * images repeat endlessly. getView reuses recycled views through a ViewHolder kept in the view's
 * tag, and ImageCacheUtil loads each URI with the default banner drawable. Clicks go to the
 * registered listener only when both the holder's banner and the listener are non-null.
 */
package com.taldabex.app.artisan.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPBanners;
import com.taldabex.app.artisan.ui.PPImageView;
import com.taldabex.app.artisan.util.ImageCacheUtil;

import java.util.List;

public class PPRecyclingPageAdapter extends RecyclingPagerAdapter {

	public static interface OnBannerClickListener {
		
		void onClick(PPBanners banner);
	}
	
	private Context context;
	private List<String> mUris = null;
	private boolean isInfiniteLoop = true;
	/**
	 * Taken from the list once, in the constructor; getPosition wraps by this value and not by the
	 * list's current size.
	 */
	private int size;

	private OnBannerClickListener mBannerClickListener = null;
	
	public OnBannerClickListener getBannerClickListener() {
		return mBannerClickListener;
	}

	public void setBannerClickListener(OnBannerClickListener mClickListener) {
		this.mBannerClickListener = mClickListener;
	}


	public PPRecyclingPageAdapter(Context context, List<String> uris) {
		this.context = context;
		this.mUris = uris;
		this.size = mUris.size();
		this.isInfiniteLoop = true;
	}

	@Override
	public int getCount() {
		// Infinite loop; an empty list has no pages, as getPosition divides by its size.
		return mUris.isEmpty() ? 0 : isInfiniteLoop ? Integer.MAX_VALUE : mUris.size();
	}

	/**
	 * Maps a pager position to an index in the URI list.
	 */
	public int getPosition(int position) {
		// With 3 URIs, position 7 maps to 7 % 3 = 1, the second URI. With looping off, the
		// position is used unchanged.
		return isInfiniteLoop ? position % size : position;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			// The holder and the returned view share one image view, and the tag stores the
			// holder, so a recycled view skips this creation branch.
			view = holder.mImageView = new PPImageView(context);
			holder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setTag(holder);
			// The listener is attached once per created view and reads mBanner only at click time,
			// so it sees whatever banner the holder holds then.
			holder.setOnClickListener();
			
		} else {
			holder = (ViewHolder) view.getTag();
		}
		String uri = mUris.get(getPosition(position));
		ImageCacheUtil.getInstance().displayImage(holder.mImageView, uri, 
				ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.the_default_banner, R.drawable.the_default_banner, R.drawable.the_default_banner));
		return view;
	}

	private class ViewHolder {
		ImageView mImageView;
		PPBanners mBanner;
	
		/**
		 * 为View设置OnClick事件监听器
		 * 
		 * */
		public void setOnClickListener() {
			if (mImageView != null) {
				mImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mBanner != null && mBannerClickListener != null) {
							mBannerClickListener.onClick(mBanner);
						} 
					}
				});
			}
		}
	}

	public boolean isInfiniteLoop() {
		return isInfiniteLoop;
	}

	/**
	 * Returns the adapter so calls can be chained. getCount and getPosition read the flag on every
	 * call.
	 */
	public PPRecyclingPageAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return PPRecyclingPageAdapter.this;
	}
}
