/*
 * Fills the layout with a single full-size ImageView whose background is the loading frame
 * animation. startLoading and stopLoading start and stop that same AnimationDrawable, so either
 * works only after a constructor has run initView.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taldabex.app.artisan.R;

public class PPLoadingContainer extends RelativeLayout{
	private ImageView mAnimationView = null;
	private AnimationDrawable mAnimation = null;
	
	public PPLoadingContainer(Context context) {
		super(context);
		initView(context);
	}

	public PPLoadingContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PPLoadingContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context){
		mAnimationView = new ImageView(context);
		mAnimationView.setBackgroundResource(R.drawable.loading_frame_animation);
		// The cast needs loading_frame_animation to be a frame-animation drawable; the drawable is
		// kept so start and stop act on the background in view.
		mAnimation = (AnimationDrawable) mAnimationView.getBackground();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mAnimationView, layoutParams);
	}
	
	/**
	 * Needs initView to have run, which each constructor does, or mAnimation is still null here.
	 */
	public void startLoading(){
		mAnimation.start();
	}
	
	public void stopLoading(){
		mAnimation.stop();
	}
}
