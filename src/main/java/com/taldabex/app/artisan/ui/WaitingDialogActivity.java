/*
 * Shows a translucent activity with a spinning image as a waiting indicator, opened and closed
 * through static calls. displayDialog clears mKillSelf and starts the activity, while closeDialog
 * sets the flag and finishes the instance that onCreate stored. If closeDialog runs before
 * onCreate, the flag makes the new activity finish at once.
 */
package com.taldabex.app.artisan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.taldabex.app.artisan.R;

public class WaitingDialogActivity extends Activity {
	protected static Boolean mKillSelf = false;
	protected static WaitingDialogActivity mInstance = null;

	private ImageView mImageLoading = null;
	private RotateAnimation mAnimation = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (mKillSelf) {
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			super.onCreate(savedInstanceState);
			finish();
		} else {
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.layout_activity_waiting_dialog);

			mKillSelf = false;
			mInstance = this;

			mImageLoading = (ImageView) this.findViewById(R.id.image_loading);

			// Turns from 0 to 359 degrees about the image centre, repeating forever at a steady
			// rate, one turn every 2000 ms.
			mAnimation = new RotateAnimation(0f, 359f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
					0.5f);
			mAnimation.setRepeatCount(RotateAnimation.INFINITE);
			mAnimation.setInterpolator(new LinearInterpolator());
			mImageLoading.setAnimation(mAnimation);
			mAnimation.setDuration(2000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mKillSelf = false;
		mInstance = null;
	}

	public static void displayDialog(Context context) {
		mKillSelf = false;

		// Display the popup dialog
		Intent intent = new Intent(context, WaitingDialogActivity.class);
		context.startActivity(intent);
	}
	
	public static void closeDialog() {
		mKillSelf = true;
		if (mInstance != null) {
			mInstance.finish();
		}
	}

	/**
	 * Returns false without calling the superclass, so Activity's own handling in onKeyDown is
	 * skipped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
