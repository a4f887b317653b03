/*
 * A ViewPager that advances itself on a timer posted to the main looper. startAutoScroll sets the
 * flag and posts mScrollRunnable, which calls scrollOnce and reposts itself while the flag holds;
 * stopAutoScroll and detaching cancel the pending post. Touch handling stops the timer on press
 * and restarts it on release only if that press stopped it, and attaching restarts it if the flag
 * is still set. An animated automatic step briefly stretches the reflected scroller's duration.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 自动轮播的ViewPager
 * 
 * After startAutoScroll() it moves to the next page every getInterval() ms; at the last page it
 * goes back to the first when setCycle(true). A finger on the pager pauses it until released.
 * The page animation of an automatic move is setAutoScrollDurationFactor() times slower than a
 * normal one. With no adapter, or fewer than two pages, a tick does nothing.
 */
public class AutoScrollViewPager extends ViewPager {

	/** 默认间隔（毫秒） */
	public static final int DEFAULT_INTERVAL = 1500;

	private long mInterval = DEFAULT_INTERVAL;
	private boolean mIsCycle = true;
	private boolean mIsAutoScroll = false;
	/**
	 * Set only when a press stopped the carousel, so lifting a finger never starts one that was
	 * stopped in code.
	 */
	private boolean mStopByTouch = false;
	private double mAutoScrollFactor = 1.0;

	/**
	 * Bound to the main looper, so ticks run on the UI thread whichever thread created the view.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null when reflection failed; every use checks for null first.
	 */
	private DurationScroller mScroller = null;

	public AutoScrollViewPager(Context context) {
		super(context);
		init();
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// ViewPager has no setter for its scroller, so the stretched one goes in by reflection.
		// Without it auto moves simply use the normal speed.
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);
			// Reuses ViewPager's own interpolator, so only the duration differs from a stock
			// scroll.
			mScroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
			scrollerField.set(this, mScroller);
		} catch (Exception e) {
			mScroller = null;
		}
	}

	/** 开始自动轮播 */
	public void startAutoScroll() {
		mIsAutoScroll = true;
		sendScrollMessage(mInterval);
	}

	/** 停止自动轮播 */
	public void stopAutoScroll() {
		mIsAutoScroll = false;
		mHandler.removeCallbacks(mScrollRunnable);
	}

	public boolean isAutoScroll() {
		return mIsAutoScroll;
	}

	/** 到最后一页后是否回到第一页 */
	public void setCycle(boolean isCycle) {
		mIsCycle = isCycle;
	}

	public boolean isCycle() {
		return mIsCycle;
	}

	/** 轮播间隔（毫秒） */
	public void setInterval(long interval) {
		mInterval = interval;
	}

	public long getInterval() {
		return mInterval;
	}

	/** 自动翻页动画的放慢倍数 */
	public void setAutoScrollDurationFactor(double factor) {
		mAutoScrollFactor = factor;
	}

	private void sendScrollMessage(long delay) {
		// Removing first keeps at most one pending tick, so repeated starts do not make the
		// carousel faster.
		mHandler.removeCallbacks(mScrollRunnable);
		mHandler.postDelayed(mScrollRunnable, delay);
	}

	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// The flag is read again when the tick runs; a tick that fires after it is cleared
			// does nothing and is not reposted.
			if (mIsAutoScroll) {
				scrollOnce();
				sendScrollMessage(mInterval);
			}
		}
	};

	/** 翻到下一页 */
	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		// With one page or none there is nothing to move to, but the timer keeps running.
		if (count <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next >= count) {
			// Wrapping jumps back without animation; with cycling off the pager stays on the last
			// page, and later ticks keep returning here.
			if (mIsCycle) {
				setCurrentItem(0, false);
			}
			return;
		}
		// The factor is set only around setCurrentItem, which starts its scroll at once, and is
		// reset to 1.0 afterwards so user swipes keep the normal duration.
		if (mScroller != null) {
			mScroller.setFactor(mAutoScrollFactor);
		}
		setCurrentItem(next, true);
		if (mScroller != null) {
			mScroller.setFactor(1.0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Only a press during auto scroll pauses it; both UP and CANCEL resume, so an interrupted
		// gesture does not leave it paused.
		if (action == MotionEvent.ACTION_DOWN && mIsAutoScroll) {
			mStopByTouch = true;
			stopAutoScroll();
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mStopByTouch) {
			mStopByTouch = false;
			startAutoScroll();
		}
		// The event still goes to ViewPager, so swiping works while the carousel is paused.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mIsAutoScroll) {
			sendScrollMessage(mInterval);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The flag stays, so the carousel resumes when the view is attached again.
		mHandler.removeCallbacks(mScrollRunnable);
		super.onDetachedFromWindow();
	}

	/** 可调节动画时长的Scroller */
	private static class DurationScroller extends Scroller {

		private double mFactor = 1.0;

		public DurationScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		public void setFactor(double factor) {
			mFactor = factor;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Example: a 600 ms scroll with factor 5.0 runs for 3000 ms; the cast drops fractions
			// of a millisecond.
			super.startScroll(startX, startY, dx, dy, (int) (duration * mFactor));
		}
	}
}
