package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldabex.app.artisan.R;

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

	private OnLoadMoreListener mOnLoadMoreListener;
	/** 外部设置的滚动监听（如PauseOnScrollListener） */
	private OnScrollListener mOnScrollListener;

	private View mFooterView;
	private TextView mLabelView;
	private ProgressBar mProgressBar;

	/** 是否还有更多数据 */
	private boolean mHasMore = true;
	/** 是否正在加载 */
	private boolean mIsLoadingMore = false;

	private ListAdapter mRawAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateFooter();
		}

		@Override
		public void onInvalidated() {
			updateFooter();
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
		mFooterView = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
		mLabelView = (TextView) mFooterView.findViewById(R.id.load_more_lab_view);
		mProgressBar = (ProgressBar) mFooterView.findViewById(R.id.load_more_progressBar);
		// Not selectable, so a tap on the footer is no item click and getItemAtPosition gives null.
		addFooterView(mFooterView, null, false);
		super.setOnScrollListener(mInnerScrollListener);
		updateFooter();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mRawAdapter != null) {
			mRawAdapter.unregisterDataSetObserver(mObserver);
		}
		mRawAdapter = adapter;
		if (mRawAdapter != null) {
			mRawAdapter.registerDataSetObserver(mObserver);
		}
		super.setAdapter(adapter);
		updateFooter();
	}

	@Override
	public void setSelection(int position) {
		// The footer can't be selected: asking for it (or past it) shows the last row instead,
		// with the footer under it.
		int last = getCount() - getFooterViewsCount() - 1;
		if (position > last && last >= 0) {
			position = last;
		}
		super.setSelection(position);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	/** 设置是否还有更多数据（false时不再触发加载） */
	public void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
		updateFooter();
	}

	/** 加载结束（成功或失败），可再次触发加载 */
	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
		updateFooter();
	}

	private int getDataCount() {
		return mRawAdapter == null ? 0 : mRawAdapter.getCount();
	}

	private void updateFooter() {
		if (mFooterView == null) {
			return;
		}
		if (mIsLoadingMore) {
			mProgressBar.setVisibility(View.VISIBLE);
			mLabelView.setVisibility(View.VISIBLE);
			mLabelView.setText(R.string.load_more_loading);
		} else if (getDataCount() == 0) {
			// Nothing listed: the footer collapses to no height.
			mProgressBar.setVisibility(View.GONE);
			mLabelView.setVisibility(View.GONE);
		} else {
			mProgressBar.setVisibility(View.GONE);
			mLabelView.setVisibility(View.VISIBLE);
			mLabelView.setText(mHasMore ? R.string.load_more_more : R.string.load_more_no_more);
		}
	}

	private void checkLoadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnLoadMoreListener == null || !mHasMore || mIsLoadingMore) {
			return;
		}
		if (getDataCount() == 0 || visibleItemCount >= totalItemCount) {
			return;
		}
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			mIsLoadingMore = true;
			updateFooter();
			mOnLoadMoreListener.onLoadMore();
		}
	}

	private final OnScrollListener mInnerScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			if (mOnScrollListener != null) {
				mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			checkLoadMore(firstVisibleItem, visibleItemCount, totalItemCount);
		}
	};
}
