/*
 * RelativeLayout that acts as a pressable button by tinting a full-size ImageView overlay while it
 * is touched. The overlay is added during construction with the normal color, onTouchEvent
 * switches it to the press color on down and back on up or cancel, and all touches are intercepted
 * so that the children never handle them.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PPHighLightImageButton extends RelativeLayout
{
	public ImageView mImageOverlay = null;
	/**
	 * Both colors share the same RGB; the alpha byte 0x64 (100 of 255) makes the press tint
	 * translucent, and 0x00 makes the normal tint invisible.
	 */
	public static final int BUTTON_PRESS_COLOR = 0x6444b5df;
	public static final int BUTTON_NORMAL_COLOR = 0x0044b5df;
	
	public PPHighLightImageButton(Context context) 
	{
		super(context);
		initControls(context);
	}
	
	public PPHighLightImageButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initControls(context);
	}
	
	public PPHighLightImageButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initControls(context);
	}
	
	public void initControls(Context context)
	{
		// The overlay fills the layout in both directions, so the tint covers the whole button
		// area.
		LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mImageOverlay = new ImageView(context);
		mImageOverlay.setLayoutParams(layoutParam);
		addView(mImageOverlay);
		mImageOverlay.setBackgroundColor(BUTTON_NORMAL_COLOR);
	}
	
	public void onGetFocus(View v, boolean focused)
	{
		if(focused)
		{
			mImageOverlay.setBackgroundColor(BUTTON_PRESS_COLOR);
		}
		else
		{
			mImageOverlay.setBackgroundColor(BUTTON_NORMAL_COLOR);
		}
	}
	
	@Override  
    public boolean onInterceptTouchEvent(MotionEvent event) 
	{  
		// Claiming every gesture routes all touches to this view's onTouchEvent, so the highlight
		// works even when the press lands on a child.
		return true;  
    } 

	@Override  
    public boolean onTouchEvent(MotionEvent event) 
	{		
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
			{
				onGetFocus(this, true);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				onGetFocus(this, false);
				break;
			}
		}
		// After updating the tint, the superclass handling still runs, so click listeners set on
		// this view keep working.
		return super.onTouchEvent(event);
    } 
}
