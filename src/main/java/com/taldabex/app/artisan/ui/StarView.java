/*
 * Shows a rating as a horizontal row of heart images, with one slot for each even step from 2 to
 * 10. setLevel rounds the rating, clears the row and rebuilds it, asking getMode how each slot
 * compares with the level.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldabex.app.artisan.R;

public class StarView extends LinearLayout {
	private static final int EMPTY_STAR = 0;// 空心
	private static final int HALF_STAR = 1;// 半心

	private static final int FULL_STAR = 2;// 全心
	private Context mContext;
	private int mLevel = 7;
	private int selDefWidth = 0;
	private int selDefHeight = 0;

	public StarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.setOrientation(HORIZONTAL);
	}

	public void setSelDefWidthHeight(int widthDp, int heightDp) {
	}

	public StarView(Context context) {
		this(context, null);
	}

	/**
	 * Math.round rounds halves up, so 6.5 becomes 7.
	 */
	public void setLevel(double level) {
		mLevel = (int) Math.round(level);
		this.removeAllViews();
		addStar();
	}

	private void addStar() {

		int mode = -1;
		for (int i = 2; i <= 10; i = i + 2) {
			mode = getMode(i);
			switch (mode) {
			case EMPTY_STAR:
				addStarView(R.drawable.nail_artist_heart);
				break;
			case FULL_STAR:
				addStarView(R.drawable.nail_artist_heart);
				break;
			}
		}
	}

	private void addStarView(int id) {
		ImageView imageView = new ImageView(mContext);
		LayoutParams params;
		if (selDefWidth > 0 && selDefHeight > 0) {
			params = new LayoutParams(selDefWidth, selDefHeight);
		} else {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}
		imageView.setLayoutParams(params);
		imageView.setImageResource(id);
		this.addView(imageView);
	}

	/**
	 * Compares a slot position with mLevel: at or below the level gives full, one step above gives
	 * half, and further above gives empty. With level 7, positions 2, 4 and 6 are full, 8 is half
	 * and 10 is empty.
	 */
	private int getMode(int position) {
		int abs = 0;
		int mode = EMPTY_STAR;
		abs = Math.abs(position - mLevel);

		// 如果两个值相等，就是全心
		if (0 == abs) {
			mode = FULL_STAR;
			return mode;
		}
		if (1 == abs) {// 判断是半心
			if (mLevel > position) {
				return FULL_STAR;
			} else {
				return HALF_STAR;
			}
		} else if (mLevel > position) {// 是实心
			mode = FULL_STAR;
		} else {// 是空心
			mode = EMPTY_STAR;
		}
		return mode;
	}
}
