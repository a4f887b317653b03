package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class PPBorrderedTextView extends TextView {
	
	/**
	 * Drawn in array order, so later borders paint over earlier ones.
	 */
	private PPTextViewBorder[] borders; // The borders to draw (in width order with thinner ones under the wider ones)

	private Paint paint; // The paint used to draw the textView

	public PPBorrderedTextView(Context context) {
		super(context);

		this.paint = new Paint();

		init();
	}

	public PPBorrderedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.paint = new Paint();

		init();
	}

	public PPBorrderedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.paint = new Paint();

		init();
	}

	private void init() {
		// setup paint
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (borders != null) {
			// Each border's own width replaces the stroke width for its line.
			for (PPTextViewBorder border : borders) {
				paint.setColor(Color.GRAY);
				paint.setStrokeWidth(border.getWidth());
				// border styles: 1 top, 2 right, 4 bottom, 8 left
				if (border.getStyle() == PPTextViewBorder.BORDER_TOP) {
					canvas.drawLine(0, 0, getWidth(), 0, paint);
				} else if (border.getStyle() == PPTextViewBorder.BORDER_RIGHT) {
					// A gray line one pixel in from the edge, then a white line on the edge
					// itself.
					canvas.drawLine(getWidth() - 1, 0, getWidth() - 1,
							getHeight(), paint);
					paint.setColor(Color.WHITE);
					canvas.drawLine(getWidth(), 0, getWidth(), getHeight(),
							paint);
				} else if (border.getStyle() == PPTextViewBorder.BORDER_BOTTOM) {
					// Same gray-then-white pair along the bottom edge.
					canvas.drawLine(0, getHeight() - 1, getWidth(),
							getHeight() - 1, paint);
					paint.setColor(Color.WHITE);
					canvas.drawLine(0, getHeight(), getWidth(), getHeight(),
							paint);
				} else if (border.getStyle() == PPTextViewBorder.BORDER_LEFT) {
					canvas
							.drawLine(0, 0, 0, getHeight(), paint);
				}
			}
		}
	}

	public PPTextViewBorder[] getBorders() {
		return borders;
	}

	/**
	 * Sets the elements to draw the borders. The elements should be pre-sorted
	 * in order of width with the thinnest borders drawn first with wider ones
	 * drawn on top.
	 * 
	 * @param borders
	 *            - Backing array of elements (assumed pre-sorted in order with
	 *            the thinnest borders first)
	 */
	public void setBorders(PPTextViewBorder[] borders) {
		this.borders = borders;
	}
}
