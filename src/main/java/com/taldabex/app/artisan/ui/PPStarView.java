/*
 * Shows a score as a row of one to five identical icons. The score picks a band, and thus an icon,
 * through getResByScore, and the icon count cycles from 1 to 5 within each band. setScore rebuilds
 * the children each time; a score of 0 shows nothing.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.util.Util;

public class PPStarView extends LinearLayout {
	private int mScore = 0;
	private int mLevel = 1;
	private int mRes = R.drawable.nail_artist_heart;
	private Context mContext;

	public PPStarView(Context context) {
		// Delegates so both constructors set horizontal orientation and start with a score of 1,
		// which shows one heart.
		this(context, null);
	}

	public PPStarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
		setScore(1);
	}

	/**
	 * Up to 30, negatives included, gives the heart; then 31 to 285 diamonds, 286 to 1025 blue
	 * crown, 1026 to 2990 golden crown, above that red crown.
	 */
	private int getResByScore(int score) {
		int res = R.drawable.nail_artist_heart;
		if (score > 30) {
			if (score <= 285) {
				res = R.drawable.nail_artist_diamonds;
			} else if (score <= 1025) {
				res = R.drawable.nail_artist_blue_crown;
			} else if (score <= 2990) {
				res = R.drawable.nail_artist_golden_crown;
			} else if (score > 2990) {
				res = R.drawable.nail_artist_red_crown;
			}
		}
		return res;
	}

	public void setScore(int score) {
		this.mScore = score;
		this.mRes = getResByScore(score);

		// Each band is split into five ranges, so the count restarts at 1 on a new icon: 100 falls
		// in 94 to 146, giving three diamonds; 300 gives one blue crown.
		if (mScore < 2) {
			mLevel = 1;
		} else if (2 <= mScore && mScore <= 3) {
			mLevel = 2;
		} else if (4 <= mScore && mScore <= 8) {
			mLevel = 3;
		} else if (9 <= mScore && mScore <= 14) {
			mLevel = 4;
		} else if (15 <= mScore && mScore <= 30) {
			mLevel = 5;
		} else if (31 <= mScore && mScore <= 57) {
			mLevel = 1;
		} else if (58 <= mScore && mScore <= 93) {
			mLevel = 2;
		} else if (94 <= mScore && mScore <= 146) {
			mLevel = 3;
		} else if (147 <= mScore && mScore <= 210) {
			mLevel = 4;
		} else if (211 <= mScore && mScore <= 285) {
			mLevel = 5;
		} else if (286 <= mScore && mScore <= 384) {
			mLevel = 1;
		} else if (385 <= mScore && mScore <= 507) {
			mLevel = 2;
		} else if (508 <= mScore && mScore <= 655) {
			mLevel = 3;
		} else if (656 <= mScore && mScore <= 828) {
			mLevel = 4;
		} else if (829 <= mScore && mScore <= 1025) {
			mLevel = 5;
		} else if (1026 <= mScore && mScore <= 1306) {
			mLevel = 1;
		} else if (1307 <= mScore && mScore <= 1643) {
			mLevel = 2;
		} else if (1644 <= mScore && mScore <= 2036) {
			mLevel = 3;
		} else if (2037 <= mScore && mScore <= 2485) {
			mLevel = 4;
		} else if (2486 <= mScore && mScore <= 2990) {
			mLevel = 5;
		} else if (2991 <= mScore && mScore <= 3607) {
			mLevel = 1;
		} else if (3608 <= mScore && mScore <= 4336) {
			mLevel = 2;
		} else if (4337 <= mScore && mScore <= 5177) {
			mLevel = 3;
		} else if (5178 <= mScore && mScore <= 6130) {
			mLevel = 4;
		} else if (6131 <= mScore && mScore <= 7195) {
			mLevel = 5;
		} else if (mScore >= 7196) {
			mLevel = 5;
		}

		// Clears the old icons first so repeated calls never pile up children.
		removeAllViews();
		// Zero leaves the row empty even though mLevel is 1; a negative score still shows one
		// heart.
		if (mScore != 0) {
			addStar();
		}
	}

	private void addStar() {
		for (int i = 1; i <= mLevel; i++) {
			addStarView(mRes);
		}
	}

	private void addStarView(int res) {
		ImageView image = new ImageView(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A 2 dp right margin separates each icon from the next, after the last one too.
		layoutParams.setMargins(0, 0, Util.dp2px(mContext, 2.0f), 0);
		image.setLayoutParams(layoutParams);
		image.setImageResource(res);
		addView(image);
	}
}
