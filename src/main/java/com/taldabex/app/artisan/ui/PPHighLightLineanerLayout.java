/*
 * LinearLayout that dims itself to half opacity while pressed and returns to full opacity on
 * release or cancel. It intercepts all touches, so the whole gesture reaches its own onTouchEvent
 * instead of its children.
 */
package com.taldabex.app.artisan.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class PPHighLightLineanerLayout extends LinearLayout
{
	public PPHighLightLineanerLayout(Context context) 
	{
		super(context);
	}
	
	public PPHighLightLineanerLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PPHighLightLineanerLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	/**
	 * setAlpha requires API level 11, which the annotation marks.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onGetFocus(View v, boolean focused)
	{
		if(focused)
		{
			setAlpha(0.5f);
		}
		else
		{
			setAlpha(1.0f);
		}
	}
	
	@Override  
    public boolean onInterceptTouchEvent(MotionEvent event) 
	{  
		// Taking every gesture keeps the dimming consistent wherever the finger lands inside the
		// layout.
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
		// The superclass handling still runs after the alpha change, so clicks on this view are
		// still delivered.
		return super.onTouchEvent(event);
    } 
}
