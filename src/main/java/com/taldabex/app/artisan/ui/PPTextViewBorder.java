/*
 * Immutable value that holds which side a border is drawn on and its stroke width.
 */
package com.taldabex.app.artisan.ui;

/**
 * PPBorrderedTextView的一条边框
 * 
 * style: 1 top, 2 right, 4 bottom, 8 left; width is the stroke width in pixels.
 */
public class PPTextViewBorder {

	/**
	 * Each side is a separate bit (1, 2, 4 and 8), so the side values never overlap.
	 */
	public static final int BORDER_TOP = 1;
	public static final int BORDER_RIGHT = 2;
	public static final int BORDER_BOTTOM = 4;
	public static final int BORDER_LEFT = 8;

	private int style;
	private float width;

	public PPTextViewBorder(int style, float width) {
		this.style = style;
		this.width = width;
	}

	public int getStyle() {
		return style;
	}

	public float getWidth() {
		return width;
	}
}
