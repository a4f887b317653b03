/*
 * Shows an icon and a small caption side by side, with a normal and a selected look. setImageResID
 * sets both icons and the caption; toggleSelectedState flips the view's selected state and swaps
 * icon and caption color to match.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.util.Util;

public class PPSelectableButton extends LinearLayout {
	private Context mContext = null;
	private ImageView mImageView = null;
	private TextView mTextView = null;

	/**
	 * -1 until setImageResID sets it, so that call has to come before toggleSelectedState.
	 */
	private int mImage = -1;
	private int mSelectedImage = -1;
	private String mTitlt = null;

	public PPSelectableButton(Context context) {
		super(context);
		this.mContext = context;
		initControl();
	}

	public PPSelectableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initControl();
	}

	public PPSelectableButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		initControl();
	}

	private LinearLayout.LayoutParams getImageParams() {
		// Gives the icon a fixed 25 by 25 dp square whatever its drawable's size.
		return new LinearLayout.LayoutParams(
				Util.dp2px(mContext, 25), Util.dp2px(mContext, 25));
	}

	private LinearLayout.LayoutParams getTitleParams() {
		return new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Adds the icon before the text, so the icon comes first in the layout.
	 */
	private void initControl() {

		mImageView = new ImageView(mContext);
		addView(mImageView, getImageParams());

		mTextView = new TextView(mContext);
		mTextView.setTextColor(mContext.getResources().getColor(
				R.color.Black));
		// The single-argument setTextSize takes sp units, so the caption scales with the user's
		// font setting.
		mTextView.setTextSize(12f);
		addView(mTextView, getTitleParams());
	}

	public void toggleSelectedState() {
		// The new state is read back with isSelected, so the branch always matches the flipped
		// state.
		setSelected(!isSelected());
		if (isSelected()) {
			mImageView.setImageResource(mSelectedImage);
			mTextView.setTextColor(mContext.getResources().getColor(
					R.color.theme_color));
		} else {
			mImageView.setImageResource(mImage);
			mTextView.setTextColor(mContext.getResources().getColor(
					R.color.Black));
		}
	}

	/**
	 * Always shows the unselected icon, even if the view is selected at the time.
	 */
	public void setImageResID(int imageID, int selectedImageID, String title) {
		mImage = imageID;
		mSelectedImage = selectedImageID;
		mTitlt = title;
		mImageView.setImageResource(imageID);
		mTextView.setText(title);
	}
}
