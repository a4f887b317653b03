/*
 * Translucent activity that plays a frame animation as a loading indicator, controlled through the
 * static displayDialog and closeDialog. The static flag and instance are shared across calls.
 * displayDialog finishes any live instance, clears the flag and launches a new one. closeDialog
 * sets the flag and finishes the live instance. If the flag is already set when an instance is
 * created, onCreate finishes it at once.
 */
package com.taldabex.app.artisan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.taldabex.app.artisan.R;

public class LoadingActivity extends Activity {
	
	protected static Boolean mKillSelf = false;
	protected static LoadingActivity mInstance = null;
	
	private ImageView mImageLoading = null;
	private AnimationDrawable mAnimation = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		// Set when closeDialog ran before this instance registered itself, so the screen closes
		// instead of showing.
		if (mKillSelf) {
			// The theme is applied before super.onCreate so that it takes effect on the window.
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			super.onCreate(savedInstanceState);
			finish();
		} else {
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.layout_activity_waiting_dialog);
			mKillSelf = false;
			// Registered so that closeDialog and displayDialog can finish this screen, and so that
			// onDestroy can tell whether it is still the current one.
			mInstance = this;
			mImageLoading = (ImageView) findViewById(R.id.image_loading);
			mImageLoading.setImageResource(R.drawable.loading_frame_animation);			
			mAnimation = (AnimationDrawable)mImageLoading.getDrawable();
			mAnimation.start();
		}
		overridePendingTransition(0, 0); // Miss the transition
    }
	
	@Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0); // Miss the transition
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0); // Miss the transition
    }
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Cleared so the next displayDialog shows normally, unless a newer screen has taken over.
    	if (mInstance == this) {
    		mKillSelf = false;
    		mInstance = null;
    	}
    }
	
	public static void displayDialog(Context context) {
		if (mInstance != null) {
			mInstance.finish();
		}
		mKillSelf = false;
		Intent intent = new Intent(context, LoadingActivity.class);
		context.startActivity(intent);
	}
	
	public static void closeDialog() {
		// The flag is set before finishing so that an instance still being launched, which is not
		// yet registered, closes itself in onCreate.
		mKillSelf = true;
		if (mInstance != null) {
			mInstance.finish();
		}
	}
}
