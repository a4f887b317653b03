/*
 * LinearLayout that passes every touch event reaching its intercept step to an optional listener,
 * without changing how the events are dispatched.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class PPGridViewHeader extends LinearLayout
{
	
	private TouchEventListener mListener = null;
	
	public TouchEventListener getTouchListener() 
	{
		return mListener;
	}

	public void setTouchListener(TouchEventListener listener) 
	{
		mListener = listener;
	}
	
	public PPGridViewHeader(Context context) 
	{
		super(context);
	}

	public PPGridViewHeader(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public PPGridViewHeader(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	@Override  
    public boolean onInterceptTouchEvent(MotionEvent event) 
	{  
		// Children still receive the events, because the listener only observes them and the
		// intercept decision is left to the superclass.
		if(null != mListener)
		{
			mListener.OnTouchEvent(event);	
		}		
		return super.onInterceptTouchEvent(event);
    } 
	
	public interface TouchEventListener
	{
		public void OnTouchEvent(MotionEvent event);
	}
}
