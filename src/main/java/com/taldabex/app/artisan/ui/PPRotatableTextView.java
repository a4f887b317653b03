/*
 * Draws its text turned 45 degrees counter-clockwise.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class PPRotatableTextView extends TextView {

	public PPRotatableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PPRotatableTextView(Context context) {
		super(context);
	}

	public PPRotatableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The pivot scales with the view: a 76 by 34 view pivots at (20, 20).
		canvas.rotate(-45, this.getMeasuredWidth() / 3.8f, this.getMeasuredHeight() / 1.7f);
		super.onDraw(canvas);
	}
}
