/*
 * Turns ViewPager's instantiate and destroy calls into a convertView-style getView.
 * instantiateItem takes a scrapped view of the position's type if there is one, lets the subclass
 * bind it, detaches it from any old parent and adds it. destroyItem removes the page and keeps it
 * for reuse, up to four per type. Each page is identified by its view itself.
 */
package com.taldabex.app.artisan.adapter;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 可回收页面的PagerAdapter
 * 
 * Subclasses only supply getCount() and getView(position, convertView, container), like a
 * ListAdapter. Pages that leave the pager go to a scrap pile per view type and come back as
 * convertView. Nothing is allocated per position, so getCount() may be Integer.MAX_VALUE.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

	/** 忽略回收的视图类型 */
	public static final int IGNORE_ITEM_VIEW_TYPE = -1;

	/** 每种类型的废弃视图 */
	private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();

	/**
	 * After notifyDataSetChanged every shown page is dropped (into the scrap pile) and bound
	 * again, so new data shows at once.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		int viewType = getItemViewType(position);
		View view = null;
		if (viewType != IGNORE_ITEM_VIEW_TYPE) {
			ArrayList<View> scrap = mScrapViews.get(viewType);
			if (scrap != null && !scrap.isEmpty()) {
				// Taking the last element means the removal shifts nothing.
				view = scrap.remove(scrap.size() - 1);
			}
		}
		view = getView(position, view, container);
		// A recycled or subclass-supplied view may still have a parent, and addView throws for a
		// view that has one.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		// The type is computed again from the position, so getItemViewType must give the same
		// answer for a position when it is destroyed as when it was created.
		int viewType = getItemViewType(position);
		if (viewType != IGNORE_ITEM_VIEW_TYPE) {
			ArrayList<View> scrap = mScrapViews.get(viewType);
			if (scrap == null) {
				scrap = new ArrayList<View>();
				mScrapViews.put(viewType, scrap);
			}
			// A pager keeps only a few pages, so a small pile is enough.
			if (scrap.size() < 4) {
				scrap.add(view);
			}
		}
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** 视图类型数量 */
	public int getViewTypeCount() {
		return 1;
	}

	/** 视图类型 */
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * 获取页面视图
	 * 
	 * @param convertView
	 *            a recycled page of the same view type, or null
	 */
	public abstract View getView(int position, View convertView, ViewGroup container);
}
