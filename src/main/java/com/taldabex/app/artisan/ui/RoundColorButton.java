/*
 * Draws an image view as a rounded rectangle filled with mFillColor and inset from the view edges,
 * showing the image itself only while selected. onLayout sizes the shared roundRect, and draw then
 * paints the fill, an optional border and the image, in that order. setSelected keeps its own flag
 * and triggers a redraw.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.util.Util;

public class RoundColorButton extends ImageView {

	public int mFillColor = Color.WHITE;
	public int mStrokeColor = R.color.theme_color;
	private Context mContext = null;
	private boolean mSelected = false;

	public RoundColorButton(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public RoundColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public RoundColorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		zonePaint.setAntiAlias(true);
		zonePaint.setColor(Color.WHITE);
		float density = getResources().getDisplayMetrics().density;
		rect_adius = rect_adius * density;
	}

	/**
	 * The radius is stored as given, in pixels, with no density scaling.
	 */
	public void setRectAdius(float adius) {
		rect_adius = adius;
		invalidate();
	}

	private final RectF roundRect = new RectF();
	private float rect_adius = 0;
	private final Paint zonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Half of this gap is taken off each side: with a 100-pixel-wide view and a gap of 12, the
		// rectangle runs from 6 to 94.
		float border_gas = Util.dp2px(mContext, 6);
		float w = this.getWidth() - border_gas;
		float h = this.getHeight() - border_gas;
		float x = (this.getWidth() - w) / 2;
		float y = (this.getHeight() - h) / 2;
		roundRect.set(x, y, x + w, y + h);

	}

	@Override
	public void draw(Canvas canvas) {
		zonePaint.setStyle(Paint.Style.FILL);
		zonePaint.setColor(mFillColor);
		canvas.drawRoundRect(roundRect, rect_adius, rect_adius, zonePaint);
		
		// Only a white fill gets a grey outline, dp2px(1) wide, drawn over the same rectangle.
		if(mFillColor==Color.WHITE){
			zonePaint.setStrokeWidth(Util.dp2px(mContext, 1));
			zonePaint.setStyle(Paint.Style.STROKE);
			zonePaint.setColor(0xFFBDBDBD);
			canvas.drawRoundRect(roundRect, rect_adius, rect_adius, zonePaint);
		}
		if (mSelected) {
			super.draw(canvas);
		}
	}

	@Override
	public boolean isSelected() {
		return mSelected;
	}

	/**
	 * Keeps selection in mSelected rather than in the View's state; invalidate makes draw show or
	 * hide the image.
	 */
	@Override
	public void setSelected(boolean selected) {
		mSelected = selected;
		invalidate();
	}

}
