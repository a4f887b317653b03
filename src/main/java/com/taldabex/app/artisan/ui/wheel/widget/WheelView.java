/*
 * Draws a vertical picker of adapter rows around a selected item and moves it by touch, fling and
 * tap. The position is kept as mCurrentItem plus mScrollingOffset, the pixel shift of the rows.
 * doScroll adds deltas and moves mCurrentItem whenever the shift passes half a row, and onDraw
 * places each row from both values. Drags call doScroll directly; flings, settling and taps go
 * through startScroller, whose Scroller is stepped by mScrollRunnable on animation frames and ends
 * in justify(). Row height comes from the adapter's first item and is cached in mItemHeight until
 * new data or a new measure resets it.
 */
package com.taldabex.app.artisan.ui.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.ui.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;

/**
 * 滚轮选择控件
 * 
 * Shows getVisibleItems() rows of the adapter (default 5) with the current item in the middle,
 * behind the wheel_val_holo strip. Dragging up or down moves the items; a fling keeps going and
 * then settles on the nearest item; a tap on a row above or below brings it to the middle.
 * The item views come from WheelViewAdapter.getItem and are drawn, not added as children.
 */
public class WheelView extends View {

	/** 默认显示的行数 */
	private static final int DEF_VISIBLE_ITEMS = 5;
	/** 没有数据时的行高（dp） */
	private static final int DEF_ITEM_HEIGHT_DP = 40;

	private WheelViewAdapter mViewAdapter;
	private int mCurrentItem = 0;
	/**
	 * At least 1, as setVisibleItems enforces; the measured height is this many rows.
	 */
	private int mVisibleItems = DEF_VISIBLE_ITEMS;
	/** 拖动中的偏移（像素），正数表示内容向下移 */
	private int mScrollingOffset = 0;
	/**
	 * 0 means not cached yet; getItemHeight fills it, and onMeasure and onDataChanged reset it.
	 */
	private int mItemHeight = 0;

	/** 仅用于生成子项的LayoutParams */
	private LinearLayout mItemsParent;
	/**
	 * Views returned by the adapter, kept by draw slot and handed back as convert views; they are
	 * never added as children.
	 */
	private final ArrayList<View> mItemViews = new ArrayList<View>();

	private Drawable mCenterDrawable;
	private GradientDrawable mTopShadow;
	private GradientDrawable mBottomShadow;

	private Scroller mScroller;
	/**
	 * Last Scroller position seen by mScrollRunnable, so each frame scrolls by the change since
	 * the previous frame.
	 */
	private int mLastScrollerY;
	private VelocityTracker mVelocityTracker;
	private float mLastTouchY;
	private float mDownY;
	private boolean mIsDragging;
	private int mTouchSlop;
	private int mMinFlingVelocity;

	/**
	 * Any change or invalidation of the adapter's data resets the offset and the cached height,
	 * and clamps the current item.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// Each frame applies the step since the previous frame and reposts itself until the
			// Scroller finishes. Then justify() snaps to a row; if that starts another scroll the
			// runnable runs again, and the cycle ends once the offset is 0.
			if (mScroller.computeScrollOffset()) {
				int y = mScroller.getCurrY();
				int delta = y - mLastScrollerY;
				mLastScrollerY = y;
				if (delta != 0) {
					doScroll(delta);
				}
				if (!mScroller.isFinished()) {
					postOnAnimation(this);
					return;
				}
			}
			justify();
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mItemsParent = new LinearLayout(context);
		mItemsParent.setOrientation(LinearLayout.VERTICAL);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		// The default background is set only when none came from the attributes or style.
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.wheel_bg_holo);
		}
		mCenterDrawable = context.getResources().getDrawable(R.drawable.wheel_val_holo);
		// The same colours run from the top edge downward for one shadow and from the bottom edge
		// upward for the other.
		int[] shadowColors = new int[] { 0xEEFFFFFF, 0x88FFFFFF, 0x00FFFFFF };
		mTopShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
		mBottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
	}

	/** 设置数据 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (mViewAdapter != null) {
			// The old adapter is unregistered so its later changes no longer reach this view.
			mViewAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mViewAdapter = viewAdapter;
		if (mViewAdapter != null) {
			mViewAdapter.registerDataSetObserver(mDataObserver);
		}
		// Cached views belong to the old adapter and must not be handed to the new one as convert
		// views.
		mItemViews.clear();
		onDataChanged();
	}

	public WheelViewAdapter getViewAdapter() {
		return mViewAdapter;
	}

	private int getItemsCount() {
		return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
	}

	private void onDataChanged() {
		int count = getItemsCount();
		// Example: with the current item at 9 and the data shrunk to 4 items, the current item
		// becomes 3; with no data it becomes 0.
		if (mCurrentItem >= count) {
			mCurrentItem = Math.max(0, count - 1);
		}
		mScrollingOffset = 0;
		mItemHeight = 0;
		requestLayout();
		invalidate();
	}

	/** 当前选中项 */
	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** 设置当前项（超出范围时取最近的一项） */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			mCurrentItem = 0;
		} else {
			mCurrentItem = Math.max(0, Math.min(index, count - 1));
		}
		// The jump is immediate: any fling or settle in progress is stopped and the offset
		// cleared, so the new item sits exactly in the middle.
		mScroller.forceFinished(true);
		removeCallbacks(mScrollRunnable);
		mScrollingOffset = 0;
		invalidate();
	}

	/** 设置显示的行数 */
	public void setVisibleItems(int count) {
		mVisibleItems = Math.max(1, count);
		requestLayout();
	}

	public int getVisibleItems() {
		return mVisibleItems;
	}

	/** 取得（复用）第index项的视图，并按宽度和行高布局 */
	private View obtainItemView(int slot, int index, int width, int height) {
		// The slot decides which cached view the adapter may reuse; if the adapter returns a
		// different view, that view takes the slot.
		View convert = slot < mItemViews.size() ? mItemViews.get(slot) : null;
		View view = mViewAdapter.getItem(index, convert, mItemsParent);
		if (view == null) {
			return null;
		}
		if (slot < mItemViews.size()) {
			mItemViews.set(slot, view);
		} else {
			mItemViews.add(view);
		}
		// A height of 0 means measure freely, which is used to find the natural row height;
		// drawing passes the fixed row height instead.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The view is laid out at the origin because it is not attached; onDraw moves it into
		// place by translating the canvas.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		return view;
	}

	/** 行高：第一项的高度 */
	private int getItemHeight(int contentWidth) {
		if (mItemHeight > 0) {
			return mItemHeight;
		}
		int height = 0;
		if (getItemsCount() > 0 && contentWidth > 0) {
			View view = obtainItemView(0, 0, contentWidth, 0);
			if (view != null) {
				height = view.getMeasuredHeight();
			}
		}
		// The 40dp fallback is not cached, so the real height is tried again on the next call.
		if (height <= 0) {
			return (int) (DEF_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
		}
		mItemHeight = height;
		return height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingH = getPaddingLeft() + getPaddingRight();
		int width;
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else {
			// wide enough for the widest text, at least 100dp
			int wanted = (int) (100 * getResources().getDisplayMetrics().density);
			// At most the first 50 items are measured, which bounds the cost for long lists; the
			// width grows to fit the widest of them plus padding.
			int count = Math.min(getItemsCount(), 50);
			for (int i = 0; i < count; i++) {
				View view = mViewAdapter.getItem(i, null, mItemsParent);
				if (view != null) {
					view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					wanted = Math.max(wanted, view.getMeasuredWidth() + paddingH);
				}
			}
			width = resolveSize(wanted, widthMeasureSpec);
		}
		// Cleared so the row height is measured again at the width just chosen.
		mItemHeight = 0;
		int itemHeight = getItemHeight(width - paddingH);
		// Example: 40 px rows, 5 visible rows and no padding ask for 200 px.
		int height = resolveSize(itemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (contentWidth <= 0 || contentHeight <= 0) {
			return;
		}
		int itemHeight = getItemHeight(contentWidth);
		int centerY = getPaddingTop() + contentHeight / 2;
		int count = getItemsCount();

		if (count > 0) {
			int saveCount = canvas.save();
			canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + contentWidth,
					getPaddingTop() + contentHeight);
			// Number of rows drawn on each side of the middle: 200 px of content with 40 px rows
			// gives 200 / 40 / 2 + 2 = 4. That is two more than fit, so rows shifted in by the
			// scroll offset are drawn too, and the clip hides whatever lies outside.
			int half = contentHeight / itemHeight / 2 + 2;
			int slot = 0;
			for (int i = mCurrentItem - half; i <= mCurrentItem + half; i++) {
				if (i < 0 || i >= count) {
					continue;
				}
				// With centerY at 100 and 40 px rows, the current row's top is at 80 and the next
				// row's at 120, each shifted by mScrollingOffset.
				int top = centerY - itemHeight / 2 + (i - mCurrentItem) * itemHeight + mScrollingOffset;
				// slot counts only rows in range, so the same cached views are handed back in the
				// same order on each frame.
				View view = obtainItemView(slot++, i, contentWidth, itemHeight);
				if (view == null) {
					continue;
				}
				canvas.save();
				canvas.translate(getPaddingLeft(), top);
				view.draw(canvas);
				canvas.restore();
			}
			canvas.restoreToCount(saveCount);
		}

		// fades at top and bottom, the selection strip in the middle
		int shadowHeight = Math.max(0, centerY - itemHeight / 2 - getPaddingTop());
		mTopShadow.setBounds(0, getPaddingTop(), getWidth(), getPaddingTop() + shadowHeight);
		mTopShadow.draw(canvas);
		mBottomShadow.setBounds(0, getHeight() - getPaddingBottom() - shadowHeight, getWidth(),
				getHeight() - getPaddingBottom());
		mBottomShadow.draw(canvas);
		if (mCenterDrawable != null) {
			mCenterDrawable.setBounds(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2);
			mCenterDrawable.draw(canvas);
		}
	}

	/** 移动内容delta像素（正数向下） */
	private void doScroll(int delta) {
		int count = getItemsCount();
		int itemHeight = mItemHeight > 0 ? mItemHeight : getItemHeight(getWidth() - getPaddingLeft() - getPaddingRight());
		if (count == 0) {
			return;
		}
		mScrollingOffset += delta;
		// Passing half a row moves the selection. With 40 px rows, an offset of 15 plus a delta of
		// 10 gives 25, which is above 20, so the previous item becomes current and the offset
		// becomes -15.
		while (mScrollingOffset > itemHeight / 2 && mCurrentItem > 0) {
			mCurrentItem--;
			mScrollingOffset -= itemHeight;
		}
		while (mScrollingOffset < -itemHeight / 2 && mCurrentItem < count - 1) {
			mCurrentItem++;
			mScrollingOffset += itemHeight;
		}
		// no scrolling past the first or the last item
		boolean atEnd = false;
		// At the first or last item the offset is held at 0, so the content cannot be pulled
		// beyond the ends.
		if (mCurrentItem == 0 && mScrollingOffset > 0) {
			mScrollingOffset = 0;
			atEnd = true;
		}
		if (mCurrentItem == count - 1 && mScrollingOffset < 0) {
			mScrollingOffset = 0;
			atEnd = true;
		}
		// Stopping the Scroller at an end ends a fling there; while dragging, ACTION_DOWN has
		// already stopped it.
		if (atEnd && !mIsDragging) {
			mScroller.forceFinished(true);
		}
		invalidate();
	}

	/** 停在最近的一项 */
	private void justify() {
		if (mScrollingOffset == 0) {
			return;
		}
		// Scrolling by the negative of the offset brings the nearest row back to the middle; the
		// offset is already within half a row, so the current item does not change on the way.
		startScroller(-mScrollingOffset, false, 0);
	}

	private void startScroller(int distance, boolean fling, int velocity) {
		mScroller.forceFinished(true);
		// The Scroller always starts at 0, and mScrollRunnable turns its positions into deltas
		// measured from here.
		mLastScrollerY = 0;
		if (fling) {
			// The fling bounds are wide so that the Scroller does not stop the fling itself;
			// doScroll stops it when an end is reached.
			mScroller.fling(0, 0, 0, velocity, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
		} else {
			// A settle or a tap move takes 200 ms.
			mScroller.startScroll(0, 0, 0, distance, 200);
		}
		removeCallbacks(mScrollRunnable);
		postOnAnimation(mScrollRunnable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when disabled or empty declines the gesture, so its later events are not
		// delivered here.
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mScroller.forceFinished(true);
			removeCallbacks(mScrollRunnable);
			mLastTouchY = mDownY = event.getY();
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement within the touch slop still counts as a tap.
			if (!mIsDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
				mIsDragging = true;
			}
			if (mIsDragging) {
				int delta = (int) (event.getY() - mLastTouchY);
				if (delta != 0) {
					// Only the whole pixels applied are added, so fractions carry over to the next
					// move instead of being lost.
					mLastTouchY += delta;
					doScroll(delta);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				mIsDragging = false;
				mVelocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) mVelocityTracker.getYVelocity();
				// A release faster than the minimum fling velocity starts a fling; a slower one
				// just settles on the nearest row.
				if (Math.abs(velocity) > mMinFlingVelocity) {
					startScroller(0, true, velocity);
				} else {
					justify();
				}
			} else {
				// a tap on another row brings that row to the middle
				int itemHeight = mItemHeight > 0 ? mItemHeight : 1;
				int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
				float distance = event.getY() - centerY;
				// Rounds the distance from the middle to whole rows. With 40 px rows, 50 px below
				// gives (50 + 20) / 40 = 1, the next row, while 15 px gives 0 and only settles.
				int rows = (int) ((Math.abs(distance) + itemHeight / 2) / itemHeight);
				if (rows > 0) {
					int target = mCurrentItem + (distance > 0 ? rows : -rows);
					target = Math.max(0, Math.min(target, getItemsCount() - 1));
					// The distance brings the target row to the middle: from item 3 to item 4 with
					// 40 px rows and no offset it is -40, which moves the content up one row.
					startScroller((mCurrentItem - target) * itemHeight - mScrollingOffset, false, 0);
				} else {
					justify();
				}
				// performClick runs for every tap, whether or not the wheel moves.
				performClick();
			}
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture starts no fling and just settles on the nearest row.
			mIsDragging = false;
			releaseVelocityTracker();
			justify();
			break;
		}
		return true;
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes the pending frame so the runnable stops working once the view is detached.
		removeCallbacks(mScrollRunnable);
		super.onDetachedFromWindow();
	}
}
