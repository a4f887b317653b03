/*
 * Adds a non-selectable load-more footer under ListView's rows and lets LoadMoreFooter drive it as
 * the list's scroll listener. setAdapter keeps the caller's adapter in mRawAdapter and observes
 * it, so the footer label follows the row count, while ListView itself wraps the adapter to
 * include the footer.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 上拉加载更多的ListView
 * 
 * A footer (layout load_more_footer) sits under the rows. When the list is scrolled (or
 * setSelection moves it) so that its last position is on screen, while setHasMore(true) and no
 * load is running, onLoadMore() is called once; onLoadMoreComplete() re-arms it. A list whose
 * rows all fit on screen, or that has no rows, does not ask for more.
 * setOnScrollListener keeps working: the listener given there is called as well.
 */
public class LoadMoreListView extends ListView {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private LoadMoreFooter mFooter;

	private ListAdapter mRawAdapter;
	/**
	 * Refreshes only the footer label; ListView observes the adapter itself for the rows.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mFooter.update();
		}

		@Override
		public void onInvalidated() {
			mFooter.update();
		}
	};

	public LoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Passing this list as parent gives the footer list layout params without adding it;
		// addFooterView adds it below.
		mFooter = new LoadMoreFooter(this) {
			@Override
			int getDataCount() {
				return mRawAdapter == null ? 0 : mRawAdapter.getCount();
			}
		};
		// Not selectable, so a tap on the footer is no item click and getItemAtPosition gives null.
		addFooterView(mFooter.mView, null, false);
		super.setOnScrollListener(mFooter);
		mFooter.update();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mFooter.mOnScrollListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer follows the adapter, so an adapter replaced here no longer updates the
		// footer.
		if (mRawAdapter != null) {
			mRawAdapter.unregisterDataSetObserver(mObserver);
		}
		mRawAdapter = adapter;
		if (mRawAdapter != null) {
			mRawAdapter.registerDataSetObserver(mObserver);
		}
		super.setAdapter(adapter);
		mFooter.update();
	}

	@Override
	public void setSelection(int position) {
		// The footer can't be selected: asking for it (or past it) shows the last row instead,
		// with the footer under it.
		int last = getCount() - getFooterViewsCount() - 1;
		// For example, with 20 rows plus the footer, getCount is 21 and last is 19, so
		// setSelection(25) shows row 19. With no rows last is negative and the position passes
		// through unchanged.
		if (position > last && last >= 0) {
			position = last;
		}
		super.setSelection(position);
	}

	public void setOnLoadMoreListener(final OnLoadMoreListener listener) {
		mFooter.mOnLoadMore = listener == null ? null : new Runnable() {
			@Override
			public void run() {
				listener.onLoadMore();
			}
		};
	}

	/** 设置是否还有更多数据（false时不再触发加载） */
	public void setHasMore(boolean hasMore) {
		mFooter.setHasMore(hasMore);
	}

	/** 加载结束（成功或失败），可再次触发加载 */
	public void onLoadMoreComplete() {
		mFooter.complete();
	}
}
