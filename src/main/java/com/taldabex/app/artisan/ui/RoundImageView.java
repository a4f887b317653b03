/*
 * Clips ImageView drawing to a rounded rectangle. onDraw builds a path over the view's full bounds
 * with the set radius and lets ImageView draw inside that clip. The rect and the path are fields
 * that are reset on each draw instead of being allocated again.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 * 
 * Draws its content clipped to a rounded rectangle whose corner radius (in pixels) is given by
 * setRectAdius. A radius of half the view's size or more gives a circle (avatars); 0 draws a
 * plain ImageView.
 */
public class RoundImageView extends ImageView {

	private float rect_adius = 0;
	private final RectF roundRect = new RectF();
	private final Path clipPath = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 设置圆角半径（像素） */
	public void setRectAdius(float adius) {
		rect_adius = adius;
		invalidate();
	}

	public float getRectAdius() {
		return rect_adius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no radius, or before the view has a size, there is nothing to clip, so ImageView
		// draws as usual.
		if (rect_adius <= 0 || getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		// The corner can't be larger than half the shorter side, so a large radius makes a circle.
		float radius = Math.min(rect_adius, Math.min(getWidth(), getHeight()) / 2f);
		roundRect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(roundRect, radius, radius, Path.Direction.CW);
		// Saving and restoring keeps the clip from affecting anything drawn on the canvas after
		// this view.
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
