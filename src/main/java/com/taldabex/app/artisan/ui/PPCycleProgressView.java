/*
 * Draws a square ring centred in the padded area and fills part of it with an arc in proportion to
 * mProgress/mMaxProgress. The setters only store values and ask for a redraw; all clamping and
 * geometry happen in onDraw.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环倒计时
 * 
 * A grey ring with a theme coloured arc from 12 o'clock, clockwise, covering progress/max of
 * the circle. The progress is kept as given (setProgress may come before setMaxProgress) and is
 * only limited to 0..max when drawn.
 */
public class PPCycleProgressView extends View {

	private int mProgress = 0;
	private int mMaxProgress = 100;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	/**
	 * The same for every size; the oval is inset by half of it on every side so the stroke stays
	 * inside the square.
	 */
	private float mStrokeWidth;

	public PPCycleProgressView(Context context) {
		super(context);
		init();
	}

	public PPCycleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PPCycleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 4dp
		mStrokeWidth = 4 * getResources().getDisplayMetrics().density;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** 设置进度（UI线程） */
	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	/** 设置进度（非UI线程） */
	public void setProgressNotInUiThread(int progress) {
		mProgress = progress;
		postInvalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	/** 设置最大进度 */
	public void setMaxProgress(int maxProgress) {
		mMaxProgress = maxProgress;
		invalidate();
	}

	public int getMaxProgress() {
		return mMaxProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The side of the largest square that fits inside the padding. For example, a 100x80 view
		// with no padding and a 4 px stroke gives size 80, left 12, top 2, and an oval from 12 to
		// 88 across and 2 to 78 down.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		// Nothing is drawn when the square is no larger than the stroke, since the oval would have
		// no size.
		if (size <= mStrokeWidth) {
			return;
		}
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2 + mStrokeWidth / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2 + mStrokeWidth / 2;
		mOval.set(left, top, left + size - mStrokeWidth, top + size - mStrokeWidth);

		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setColor(0xFFDDDDDD);
		canvas.drawArc(mOval, 0, 360, false, mPaint);

		float ratio = 0;
		// A max of 0 or less draws no arc and avoids dividing by zero; progress 30 of max 120
		// gives 0.25, a 90° arc.
		if (mMaxProgress > 0) {
			ratio = Math.max(0, Math.min(mProgress, mMaxProgress)) / (float) mMaxProgress;
		}
		if (ratio > 0) {
			mPaint.setColor(0xFFFF3C8F);
			canvas.drawArc(mOval, -90, 360 * ratio, false, mPaint);
		}
	}
}
