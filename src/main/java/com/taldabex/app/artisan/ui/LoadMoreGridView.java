/*
 * Makes a GridView show whole-row headers and a load-more footer row by wrapping the caller's
 * adapter in HeaderFooterAdapter, which maps grid positions to headers, items, filler cells and
 * the footer. Headers and the footer sit in FullWidthLayout containers that measure at the grid's
 * full inner width, so they span the row although GridView gives them one cell, while FillerView
 * cells beside them copy their height. The column count is pushed to the wrapper from
 * setNumColumns and after each measure, because the whole position mapping depends on it.
 * LoadMoreFooter supplies the scroll listener and load state, counting the wrapper's inner items.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * 带顶部View和上拉加载更多的GridView
 * 
 * The adapter given to setAdapter is wrapped. Positions of the wrapper, which are the positions
 * OnItemClickListener and getItemAtPosition see, are:
 * 
 * <pre>
 * [header rows]   each header takes one whole row: numColumns positions (header + empty cells)
 * [items]         the adapter's items, item i at headerCount * numColumns + i
 * [padding]       empty cells up to the end of the last item row
 * [footer row]    the load-more footer + empty cells, numColumns positions
 * </pre>
 * 
 * So with 2 columns and 1 header the first item is position 2 (= position - headerCount - 1, as
 * PPProductAdapter counts). Header, padding and footer cells are disabled: they give no item
 * click and getItemAtPosition returns null for them. addHeaderView must come before setAdapter.
 * 
 * Load more works like LoadMoreListView: once the last position is on screen (scrolling or
 * setSelection), with setHasMore(true) and no load running, onLoadMore() is called once.
 */
public class LoadMoreGridView extends GridView {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/** Set from setNumColumns, also while GridView's constructor runs: no initializer here. */
	private int mRequestedColumns;

	/**
	 * Holds the FullWidthLayout containers, not the views passed to addHeaderView; header row r
	 * shows mHeaderViews.get(r).
	 */
	private ArrayList<View> mHeaderViews;
	/**
	 * Null while no adapter is set; replaced, with its observer released, on each setAdapter.
	 */
	private HeaderFooterAdapter mWrapper;

	private FullWidthLayout mFooterContainer;
	private LoadMoreFooter mFooter;

	public LoadMoreGridView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeaderViews = new ArrayList<View>();
		// Created once and kept across adapters, so the footer's loading and has-more state
		// survive setAdapter.
		mFooterContainer = new FullWidthLayout(context);
		mFooter = new LoadMoreFooter(mFooterContainer) {
			@Override
			int getDataCount() {
				return mWrapper == null ? 0 : mWrapper.getInnerCount();
			}
		};
		mFooterContainer.addView(mFooter.mView);
		// Installed through super because the overridden setOnScrollListener only stores an
		// outside listener in the footer.
		super.setOnScrollListener(mFooter);
		mFooter.update();
	}

	/** 添加顶部View（占一整行），需在setAdapter之前调用 */
	public void addHeaderView(View v) {
		FullWidthLayout container = new FullWidthLayout(getContext());
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// The header keeps its own height but its width is forced to MATCH_PARENT so it fills the
		// full-width container.
		int height = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
		container.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		mHeaderViews.add(container);
		// With a wrapper already set, the change is announced so the grid re-reads the count.
		if (mWrapper != null) {
			mWrapper.notifyDataSetChanged();
		}
	}

	/** 顶部View的数量 */
	public int getHeaderViewCount() {
		return mHeaderViews.size();
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		// An AUTO_FIT request is negative, so mRequestedColumns stays non-positive and getColumns
		// falls back to the count the grid has measured.
		mRequestedColumns = numColumns;
		if (mWrapper != null) {
			mWrapper.setNumColumns(getColumns());
		}
	}

	/**
	 * Never less than 1, so the wrapper's arithmetic is safe even before an auto_fit grid is first
	 * measured.
	 */
	private int getColumns() {
		if (mRequestedColumns > 0) {
			return mRequestedColumns;
		}
		return getNumColumns() > 0 ? getNumColumns() : 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// auto_fit columns are only known after measuring.
		if (mWrapper != null) {
			mWrapper.setNumColumns(getColumns());
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mWrapper != null) {
			mWrapper.release();
			mWrapper = null;
		}
		if (adapter != null) {
			// The wrapper registers on the caller's adapter; super only sees the wrapper, so
			// getAdapter returns it and getWrappedAdapter gives the original.
			mWrapper = new HeaderFooterAdapter(adapter, getColumns());
			super.setAdapter(mWrapper);
		} else {
			super.setAdapter(null);
		}
		updateFooter();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mFooter.mOnScrollListener = l;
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

	private void updateFooter() {
		// GridView's constructor runs before the footer exists.
		if (mFooter != null) {
			mFooter.update();
		}
	}

	/** 占满整行宽度的容器（用于顶部View和底部加载View） */
	private class FullWidthLayout extends FrameLayout {

		public FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int target = LoadMoreGridView.this.getMeasuredWidth()
					- LoadMoreGridView.this.getPaddingLeft() - LoadMoreGridView.this.getPaddingRight();
			if (target > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(target, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * 空白格：与同一行左边的格子一样高
	 * 
	 * GridView steps to the next row by the height of the row's last cell, so an empty cell copies
	 * the height of its left neighbour (the header, the footer or the last item).
	 */
	private static class FillerView extends View {

		public FillerView(Context context) {
			super(context);
			setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean isLayoutRequested() {
			// The neighbour may have changed height since this cell was measured, so GridView is
			// made to measure it on every layout pass.
			forceLayout();
			return true;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Width comes from the cell spec. Height is that of the child just before it among the
			// grid's current children, or 0 if it has no parent or is the first child on screen.
			int height = 0;
			if (getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) getParent();
				int index = parent.indexOfChild(this);
				if (index > 0) {
					height = parent.getChildAt(index - 1).getMeasuredHeight();
				}
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	/** 包装Adapter：顶部行 + 数据 + 补齐空白格 + 底部加载行 */
	private class HeaderFooterAdapter extends BaseAdapter implements WrapperListAdapter {

		private final ListAdapter mAdapter;
		/**
		 * Always at least 1; every position formula below multiplies or divides by it.
		 */
		private int mNumColumns;

		/**
		 * Passes changes of the inner adapter on to the grid and refreshes the footer, which for
		 * example hides the label when the data becomes empty.
		 */
		private final DataSetObserver mInnerObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
				updateFooter();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
				updateFooter();
			}
		};

		HeaderFooterAdapter(ListAdapter adapter, int numColumns) {
			mAdapter = adapter;
			mNumColumns = numColumns < 1 ? 1 : numColumns;
			mAdapter.registerDataSetObserver(mInnerObserver);
		}

		/**
		 * Must run before the wrapper is dropped, or the caller's adapter would keep notifying a
		 * wrapper the grid no longer shows.
		 */
		void release() {
			mAdapter.unregisterDataSetObserver(mInnerObserver);
		}

		void setNumColumns(int numColumns) {
			if (numColumns >= 1 && numColumns != mNumColumns) {
				mNumColumns = numColumns;
				notifyDataSetChanged();
			}
		}

		int getInnerCount() {
			return mAdapter.getCount();
		}

		private int getHeaderPositions() {
			return mHeaderViews.size() * mNumColumns;
		}

		/** 数据加上补齐的空白格 */
		private int getPaddedInnerCount() {
			int count = mAdapter.getCount();
			// Rounds up to whole rows; for example, 7 items in 3 columns give 9, and 0 items give
			// 0.
			return (count + mNumColumns - 1) / mNumColumns * mNumColumns;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public int getCount() {
			// For example, 2 columns, 1 header and 5 items give 2 + 6 + 2 = 10 positions: items at
			// 2..6, a filler at 7, the footer at 8 and a filler at 9.
			return getHeaderPositions() + getPaddedInnerCount() + mNumColumns;
		}

		/** 数据位置，不是数据时返回-1 */
		private int getInnerPosition(int position) {
			int inner = position - getHeaderPositions();
			// Compared with the real count, so filler cells after the last item fall outside and
			// map to -1.
			if (inner >= 0 && inner < mAdapter.getCount()) {
				return inner;
			}
			return -1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// false makes the grid ask isEnabled per position, which keeps header, filler and
			// footer cells from giving item clicks.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int inner = getInnerPosition(position);
			return inner >= 0 && mAdapter.isEnabled(inner);
		}

		@Override
		public Object getItem(int position) {
			int inner = getInnerPosition(position);
			return inner >= 0 ? mAdapter.getItem(inner) : null;
		}

		@Override
		public long getItemId(int position) {
			int inner = getInnerPosition(position);
			return inner >= 0 ? mAdapter.getItemId(inner) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			// One extra type for fillers, numbered just after all inner types; headers and the
			// footer use ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which the grid does not recycle.
			return mAdapter.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			int inner = getInnerPosition(position);
			if (inner >= 0) {
				return mAdapter.getItemViewType(inner);
			}
			if (isRowStart(position)) {
				return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
			}
			// empty cell
			return mAdapter.getViewTypeCount();
		}

		/** 顶部行或底部行的第一格 */
		private boolean isRowStart(int position) {
			// Header row starts are the multiples of mNumColumns below the header positions, and
			// the footer starts right after the padded items; with 2 columns, 1 header and 5 items
			// these are positions 0 and 8.
			int headers = getHeaderPositions();
			if (position < headers) {
				return position % mNumColumns == 0;
			}
			return position == headers + getPaddedInnerCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int inner = getInnerPosition(position);
			if (inner >= 0) {
				return mAdapter.getView(inner, convertView, parent);
			}
			int headers = getHeaderPositions();
			if (position < headers && position % mNumColumns == 0) {
				// Returns the same container every time and ignores convertView, since each header
				// has exactly one view.
				return mHeaderViews.get(position / mNumColumns);
			}
			if (position == headers + getPaddedInnerCount()) {
				return mFooterContainer;
			}
			// Every other position is a filler; a recycled filler is reused, otherwise a new one
			// is made.
			View filler = convertView instanceof FillerView ? convertView : new FillerView(parent.getContext());
			return filler;
		}

		@Override
		public boolean isEmpty() {
			// The footer is not counted, so the grid is empty only with no items and no headers.
			return mAdapter.isEmpty() && mHeaderViews.isEmpty();
		}
	}
}
