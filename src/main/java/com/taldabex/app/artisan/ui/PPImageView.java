/*
 * Adds a brightness filter on top of the rounded corners from RoundImageView. changeLight builds a
 * colour matrix that adds a fixed amount to red, green and blue, and applies it to the given
 * ImageView, which need not be this view.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可调亮度的圆角图片
 * 
 * A RoundImageView (setRectAdius) that can be darkened or brightened while pressed:
 * changeLight(view, -50) subtracts 50 from red, green and blue; clearColorFilter() undoes it.
 */
public class PPImageView extends RoundImageView {

	public PPImageView(Context context) {
		super(context);
	}

	public PPImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PPImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 改变图片亮度
	 * 
	 * @param view
	 *            the image to filter
	 * @param brightness
	 *            added to each of R, G and B (negative darkens)
	 */
	public void changeLight(ImageView view, int brightness) {
		// The matrix keeps each channel and adds brightness to R, G and B, leaving alpha
		// unchanged. For example, brightness -50 turns a pixel of 200,120,30 into 150,70,0 once
		// clamped.
		ColorMatrix matrix = new ColorMatrix();
		matrix.set(new float[] {
				1, 0, 0, 0, brightness,
				0, 1, 0, 0, brightness,
				0, 0, 1, 0, brightness,
				0, 0, 0, 1, 0 });
		view.setColorFilter(new ColorMatrixColorFilter(matrix));
	}
}
