/*
 * Lays every adapter item out side by side in one row and scrolls that row horizontally.
 * rebuildChildren pulls one view per item from the adapter, on setAdapter and on every data
 * change. onMeasure sizes the children in two passes, onLayout places them left to right and
 * records mContentWidth, and the overridden scrollTo keeps every scroll, drag or fling within
 * 0..getMaxScrollX(). onInterceptTouchEvent and startDragIfNeeded decide when a horizontal drag
 * takes the gesture from the children; on release the velocity goes to the OverScroller, whose
 * steps mScrollRunnable applies each frame. smoothScrollToPosition parks its request in
 * mPendingScrollPosition until onLayout has child bounds.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.taldabex.app.artisan.ui.hlist.AdapterView;

import java.util.ArrayList;

/**
 * 横向列表
 * 
 * A small horizontal list: every adapter view is laid out in one row (mDividerWidth apart) and
 * the row scrolls sideways by drag and fling. A tap on an item view calls the
 * OnItemClickListener with its position (unless the adapter put its own click listener on that
 * view). The lists it shows are short, so all rows are created; old views are handed back to
 * the adapter as convertView when the data changes.
 */
public class HListView extends AdapterView<ListAdapter> {

	/**
	 * Null means no rows; every use outside rebuildChildren's loop checks it first, and that loop
	 * only runs when the count is above 0.
	 */
	private ListAdapter mAdapter;
	/** 子View之间的间距（像素） */
	private int mDividerWidth = 0;
	private int mChoiceMode = 0;
	/** 内容总宽度（不含padding） */
	private int mContentWidth = 0;
	/** 布局完成前请求滚动到的位置 */
	private int mPendingScrollPosition = -1;
	/**
	 * View type of the child at the same index, recorded when it was added; it stays the same size
	 * as the child list, which rebuildChildren relies on when it reads oldTypes by index.
	 */
	private ArrayList<Integer> mChildTypes = new ArrayList<Integer>();

	/**
	 * Drives both flings and smooth scrolls; mScrollRunnable applies its positions, and
	 * onInterceptTouchEvent asks isFinished() to tell whether a fling is still running.
	 */
	private OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	/**
	 * Start of the gesture; the slop test in startDragIfNeeded measures from here, not from the
	 * last event.
	 */
	private float mDownX;
	private float mDownY;
	/**
	 * X of the previously handled move, so each ACTION_MOVE scrolls only by the distance since
	 * then.
	 */
	private float mLastX;
	private boolean mIsBeingDragged = false;

	/**
	 * Any change or invalidation rebuilds every child, since this list keeps one view per adapter
	 * item instead of recycling off-screen ones.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuildChildren();
		}

		@Override
		public void onInvalidated() {
			rebuildChildren();
		}
	};

	/**
	 * The child's index is its adapter position because rebuildChildren adds exactly one child per
	 * item in adapter order; the checks skip positions outside the current count and disabled
	 * items.
	 */
	private final View.OnClickListener mChildClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = indexOfChild(v);
			if (mAdapter != null && position >= 0 && position < mAdapter.getCount() && mAdapter.isEnabled(position)) {
				performItemClick(v, position, mAdapter.getItemId(position));
			}
		}
	};

	/**
	 * Applies one scroller step per frame and reposts itself until computeScrollOffset() reports
	 * the end; each step goes through the clamping scrollTo, so a target past the content end
	 * stops at the edge.
	 */
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};

	public HListView(Context context) {
		super(context);
		init(context);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Slop and fling velocities come scaled for the screen density; setWillNotDraw(true) because
	 * this view draws nothing of its own, only its children.
	 */
	private void init(Context context) {
		mScroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(true);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * The observer moves from the old adapter to the new one, so the old adapter can no longer
	 * trigger rebuilds. Old children are removed before rebuildChildren, so none of them is
	 * offered as convertView to the new adapter, and the scroll returns to the start.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		removeAllViewsInLayout();
		mChildTypes.clear();
		// Stops a running fling so mScrollRunnable's next frame finds the scroller finished and
		// does not scroll the new content.
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		rebuildChildren();
	}

	/** 设置间距（像素） */
	public void setDividerWidth(int width) {
		mDividerWidth = width;
		requestLayout();
	}

	public int getDividerWidth() {
		return mDividerWidth;
	}

	/** 选择模式（只保存，不影响显示） */
	public void setChoiceMode(int choiceMode) {
		mChoiceMode = choiceMode;
	}

	public int getChoiceMode() {
		return mChoiceMode;
	}

	/** 重新从Adapter取得所有子View */
	private void rebuildChildren() {
		// Old children are collected by index before removal: view i is offered only for item i,
		// and only if its type is unchanged. For example, if item 3 changes from type 0 to type 1,
		// the adapter gets a null convertView for it. A negative type such as
		// IGNORE_ITEM_VIEW_TYPE never gets one.
		ArrayList<View> oldViews = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			oldViews.add(getChildAt(i));
		}
		ArrayList<Integer> oldTypes = mChildTypes;
		mChildTypes = new ArrayList<Integer>();
		removeAllViewsInLayout();

		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			int type = mAdapter.getItemViewType(i);
			View convertView = null;
			if (type >= 0 && i < oldViews.size() && oldTypes.get(i) == type) {
				convertView = oldViews.get(i);
			}
			View child = mAdapter.getView(i, convertView, this);
			// An adapter may return a view still attached to another parent; it is detached first
			// because addViewInLayout refuses a child that already has a parent.
			if (child.getParent() instanceof ViewGroup) {
				((ViewGroup) child.getParent()).removeViewInLayout(child);
			}
			// onMeasure and onLayout cast every child's params to MarginLayoutParams, so params
			// are converted here whenever they are missing or of another class.
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			} else if (!checkLayoutParams(lp)) {
				lp = generateLayoutParams(lp);
			}
			addViewInLayout(child, -1, lp, true);
			// The check runs on every rebuild, so a reused convertView that already carries
			// mChildClickListener simply keeps it.
			if (!child.hasOnClickListeners()) {
				child.setOnClickListener(mChildClickListener);
			}
			mChildTypes.add(type);
		}
		// Both calls are needed because addViewInLayout does not request a layout or redraw by
		// itself.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is never limited: a child that isn't a fixed width or MATCH_PARENT is measured
		// UNSPECIFIED, so a row wider than the view is scrolled rather than squeezed.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		// First the children that have their own height, then those matching the row height.
		int maxHeight = 0;
		// Pass 0 measures the children with their own height and finds the tallest, margins
		// included. Pass 1 gives MATCH_PARENT children the exact row height, taken from the parent
		// if EXACTLY, else from that tallest child. For example, in a wrap_content parent with
		// children 40 and 60 px tall, a MATCH_PARENT child with 4+4 margins is measured EXACTLY 52
		// px.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == View.GONE) {
					continue;
				}
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				boolean matchHeight = lp.height == LayoutParams.MATCH_PARENT;
				if ((pass == 0) == matchHeight) {
					continue;
				}
				int childWidthSpec;
				if (lp.width >= 0) {
					childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
				} else if (lp.width == LayoutParams.MATCH_PARENT && widthMode != MeasureSpec.UNSPECIFIED) {
					childWidthSpec = MeasureSpec.makeMeasureSpec(
							Math.max(0, widthSize - paddingH - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY);
				} else {
					childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				}
				int childHeightSpec;
				int margins = lp.topMargin + lp.bottomMargin;
				if (matchHeight) {
					int height = heightMode == MeasureSpec.EXACTLY ? heightSize - paddingV - margins : maxHeight - margins;
					// If no height is left (no other children yet, or margins larger than the
					// space), the child falls back to wrap_content within the parent's spec.
					if (height > 0) {
						childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					} else {
						childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingV + margins, LayoutParams.WRAP_CONTENT);
					}
				} else {
					childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingV + margins, lp.height);
				}
				child.measure(childWidthSpec, childHeightSpec);
				// maxHeight includes margins so it is the same row height that pass 1 subtracts
				// the margins from again.
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + margins);
			}
		}

		// Content width is taken after both passes from measured widths, margins and one divider
		// between each pair of visible children; resolveSize then fits the view's own width to the
		// parent's spec.
		mContentWidth = computeContentWidth();
		setMeasuredDimension(resolveSize(mContentWidth + paddingH, widthMeasureSpec),
				resolveSize(maxHeight + paddingV, heightMeasureSpec));
	}

	/**
	 * GONE children add neither width nor a divider; for example, widths 100 and 80 with a 10 px
	 * divider give 190.
	 */
	private int computeContentWidth() {
		int width = 0;
		boolean first = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			if (!first) {
				width += mDividerWidth;
			}
			width += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			first = false;
		}
		return width;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed from the left padding in unscrolled coordinates; scrolling moves the
		// whole row through scrollX and never moves the children.
		int x = getPaddingLeft();
		int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
		boolean first = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			if (!first) {
				x += mDividerWidth;
			}
			first = false;
			int w = child.getMeasuredWidth();
			// A child taller than the inner height is not shifted upward: the max(0, ...) pins it
			// under its top margin. For example, inner height 100 and a child 120 tall give an
			// offset of 0.
			int h = child.getMeasuredHeight();
			// vertically centred in the row
			int top = getPaddingTop() + lp.topMargin
					+ Math.max(0, (innerHeight - h - lp.topMargin - lp.bottomMargin) / 2);
			x += lp.leftMargin;
			child.layout(x, top, x + w, top + h);
			x += w + lp.rightMargin;
		}
		// Taken from the positions just used, so the last right margin counts the same way as in
		// computeContentWidth and getMaxScrollX matches the layout.
		mContentWidth = x - getPaddingLeft();
		// keep the scroll inside the new content
		scrollTo(getScrollX(), 0);
		// A position asked for before layout is applied now that child bounds exist, without
		// animation; it is cleared first so it runs only once.
		if (mPendingScrollPosition >= 0) {
			int position = mPendingScrollPosition;
			mPendingScrollPosition = -1;
			scrollToChild(position, false);
		}
	}

	/**
	 * Largest scrollX that still shows content, or 0 when everything fits. For example, content
	 * 500, paddings 10+10 and width 300 give 220.
	 */
	private int getMaxScrollX() {
		return Math.max(0, mContentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
	}

	@Override
	public void scrollTo(int x, int y) {
		int max = getMaxScrollX();
		super.scrollTo(Math.max(0, Math.min(x, max)), 0);
	}

	/** 平滑滚动使某一项可见 */
	public void smoothScrollToPosition(int position) {
		if (position < 0 || mAdapter == null || position >= mAdapter.getCount()) {
			return;
		}
		// Without a width, with a layout pending, or before that child exists, the child bounds
		// can't be used, so the position is kept for onLayout; a later request replaces an earlier
		// one.
		if (getWidth() == 0 || isLayoutRequested() || position >= getChildCount()) {
			mPendingScrollPosition = position;
			return;
		}
		scrollToChild(position, true);
	}

	private void scrollToChild(int position, boolean smooth) {
		if (position >= getChildCount()) {
			return;
		}
		View child = getChildAt(position);
		// Scrolls the least needed to show the child. If its left edge is left of the view, it is
		// aligned at the left padding; else if its right edge is past the view, it is aligned at
		// the right padding; else nothing moves. For example, scrollX 0, width 300, no padding and
		// a child at 320..400 give target 100.
		int scrollX = getScrollX();
		int target = scrollX;
		if (child.getLeft() - getPaddingLeft() < scrollX) {
			target = child.getLeft() - getPaddingLeft();
		} else if (child.getRight() + getPaddingRight() > scrollX + getWidth()) {
			target = child.getRight() + getPaddingRight() - getWidth();
		}
		target = Math.max(0, Math.min(target, getMaxScrollX()));
		if (target == scrollX) {
			return;
		}
		// A running fling is stopped before the new target starts so the two can't compete; the
		// runnable is removed before reposting so only one copy runs per frame.
		mScroller.forceFinished(true);
		if (smooth) {
			mScroller.startScroll(scrollX, 0, target - scrollX, 0);
			removeCallbacks(mScrollRunnable);
			postOnAnimation(mScrollRunnable);
		} else {
			scrollTo(target, 0);
		}
	}

	/**
	 * Range, offset and extent use the same coordinates as getMaxScrollX, so range minus extent is
	 * the largest offset.
	 */
	@Override
	protected int computeHorizontalScrollRange() {
		return mContentWidth + getPaddingLeft() + getPaddingRight();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return getScrollX();
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes the rest of the gesture from the child under the finger, which then
		// receives ACTION_CANCEL; this happens only once a horizontal drag starts, so taps still
		// reach the item click listeners.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			// A touch on a running fling stops it and takes the gesture.
			mIsBeingDragged = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && startDragIfNeeded(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	/** 横向移动超过阈值时开始拖动 */
	private boolean startDragIfNeeded(MotionEvent ev) {
		// A drag starts only if the finger moved more than the slop horizontally, more sideways
		// than vertically, and there is something to scroll; otherwise a vertically scrolling
		// parent keeps the gesture. mLastX is reset here so the slop distance isn't applied as a
		// jump.
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		if (dx > mTouchSlop && dx > dy && getMaxScrollX() > 0) {
			mIsBeingDragged = true;
			mLastX = ev.getX();
			if (getParent() != null) {
				// Keeps the parents from taking the gesture back for the rest of this drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Obtained lazily and recycled in endDrag on up or cancel, so each gesture starts with a
		// fresh tracker.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				startDragIfNeeded(ev);
			}
			if (mIsBeingDragged) {
				// A finger moving right gives a negative delta and scrolls toward the start.
				int delta = (int) (mLastX - ev.getX());
				mLastX = ev.getX();
				scrollBy(delta, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// Velocity is in pixels per second, capped at the maximum fling speed. The
				// scroller gets its negative because content moves opposite to the finger, and the
				// fling is bounded to 0..getMaxScrollX().
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = (int) mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinFlingVelocity) {
					mScroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScrollX(), 0, 0);
					removeCallbacks(mScrollRunnable);
					postOnAnimation(mScrollRunnable);
				}
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		// Always true, so this view keeps receiving the gesture even when it started on empty
		// space between children.
		return true;
	}

	private void endDrag() {
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mScrollRunnable);
		super.onDetachedFromWindow();
	}

	/**
	 * Every child gets MarginLayoutParams from these methods, which the casts in onMeasure and
	 * onLayout depend on.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}
}
