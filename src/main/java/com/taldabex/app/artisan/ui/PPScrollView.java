/*
 * Acts as a ScrollView whose scrolling can be switched off at run time.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PPScrollView extends ScrollView {
	private boolean mDisableScrolling = false;
	
	public PPScrollView(Context context) {
		super(context);
	}
	
	public PPScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PPScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setScrollEnabled(boolean status){
		// Stored inverted, so the default false leaves scrolling enabled.
		mDisableScrolling = !status;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While disabled it never intercepts, so every touch reaches the children and the content
		// never drags.
		return mDisableScrolling ? false : super.onInterceptTouchEvent(ev); 
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A touch no child takes comes back here; while scrolling is disabled it scrolls nothing.
		return mDisableScrolling ? false : super.onTouchEvent(ev);
	}
}
