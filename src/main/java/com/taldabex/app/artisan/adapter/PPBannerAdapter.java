/*
 * Pager adapter for banner images that can loop without end: it reports Integer.MAX_VALUE pages
 * and folds each page position back onto the banner list. Each page is a PPImageView built in code
 * and loaded through ImageCacheUtil, with the default banner drawable for the loading, empty and
 * failed states. Taps go to the OnBannerClickListener with whichever banner the page currently
 * shows.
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

import java.util.ArrayList;

public class PPBannerAdapter extends RecyclingPagerAdapter {

	public static interface OnBannerClickListener {
		void onClick(PPBanners banner);
	}

	private ArrayList<PPBanners> mBanners = null;
	
	private OnBannerClickListener mBannerClickListener = null;
	public OnBannerClickListener getBannerClickListener() {
		return mBannerClickListener;
	}

	public void setBannerClickListener(OnBannerClickListener l) {
		mBannerClickListener = l;
	}

	private Context context;
	private int size;
    private boolean isInfiniteLoop;
	
	public PPBannerAdapter(Context context, ArrayList<PPBanners> banners) {
		this.context = context;
		mBanners = banners;
		// size is cached for getPosition and must stay in step with the list, which setBanners
		// also does.
		this.size = banners.size();
		isInfiniteLoop = true;
	}

	public void setBanners(ArrayList<PPBanners> banners) {
		mBanners = banners;
		this.size = banners.size();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Infinite loop
		if (mBanners.size() > 0) {
			// An empty list reports zero pages, so getPosition is never asked to divide by a zero
			// size.
			return isInfiniteLoop ? Integer.MAX_VALUE : mBanners.size();
		}
		return 0;
	}
	
	 /**
     * Maps the pager position to the real banner index.
     */
    public int getPosition(int position) {
        // With three banners, page 7 maps to 7 % 3 = 1, the second banner.
        return isInfiniteLoop ? position % size : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
    	ViewHolder holder = null;
        if (view == null) {
        	holder = new ViewHolder();
        	PPImageView pView = new PPImageView(context);
        	view = pView;
            holder.mImageView = pView;
            holder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setTag(holder);
            // The listener reads mBanner at tap time, so a reused page reports the banner it was
            // bound to last, not the one it was created with.
            holder.setOnClickListener();
        } else {
        	holder = (ViewHolder)view.getTag();
        }
        
        PPBanners banner = mBanners.get(getPosition(position));
        holder.mBanner = banner;

        ImageCacheUtil.getInstance().displayImage(holder.mImageView, banner.img_path,
        		ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.the_default_banner,
        				R.drawable.the_default_banner, R.drawable.the_default_banner));
        return view;
    }

    private class ViewHolder {
    	PPBanners mBanner;
    	ImageView mImageView;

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
     * Returns this so it can be chained after the constructor; changing it changes what getCount
     * reports.
     */
    public PPBannerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
        this.isInfiniteLoop = isInfiniteLoop;
        return this;
    }
}
