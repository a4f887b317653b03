/*
 * Holds the inflated footer view and the load-more state shared by the list and grid, each of
 * which subclasses it anonymously to supply getDataCount. Each owner installs it as the only real
 * scroll listener and forwards its own listener through mOnScrollListener. update() chooses
 * between the loading, more/no-more and hidden looks. onScroll sets mIsLoadingMore before running
 * mOnLoadMore, so reaching the end starts one load until complete().
 */
package com.taldabex.app.artisan.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldabex.app.artisan.R;

/**
 * 上拉加载更多的底部View和触发逻辑，LoadMoreListView和LoadMoreGridView共用
 * 
 * It is the list's scroll listener and calls on the one set from outside too. Once the last
 * position is on screen, with more data and no load running, onLoadMore() is called once;
 * complete() re-arms it. A list whose rows all fit on screen, or that has no rows, asks for
 * nothing.
 */
abstract class LoadMoreFooter implements AbsListView.OnScrollListener {

	final View mView;
	private final TextView mLabelView;
	private final ProgressBar mProgressBar;
	/** 外部设置的滚动监听（如PauseOnScrollListener） */
	AbsListView.OnScrollListener mOnScrollListener;
	/** 加载更多的监听 */
	Runnable mOnLoadMore;

	/** 是否还有更多数据 */
	private boolean mHasMore = true;
	/** 是否正在加载 */
	private boolean mIsLoadingMore = false;

	LoadMoreFooter(ViewGroup parent) {
		// Inflated with the parent for its layout params but not attached; the owner adds mView
		// itself.
		mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_footer, parent, false);
		mLabelView = (TextView) mView.findViewById(R.id.load_more_lab_view);
		mProgressBar = (ProgressBar) mView.findViewById(R.id.load_more_progressBar);
	}

	/** 列表的数据条数（不含顶部和底部View） */
	abstract int getDataCount();

	/**
	 * Only the label changes here; a load already running stays marked as running until
	 * complete().
	 */
	void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
		update();
	}

	void complete() {
		mIsLoadingMore = false;
		update();
	}

	void update() {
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

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		if (mOnLoadMore == null || !mHasMore || mIsLoadingMore || getDataCount() == 0
				|| visibleItemCount >= totalItemCount) {
			return;
		}
		// For example, first 10, visible 6, total 16 reaches the end. The flag is set and the
		// footer shows loading before the callback, so a callback that calls complete() at once
		// leaves a correct state.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			mIsLoadingMore = true;
			update();
			mOnLoadMore.run();
		}
	}
}
