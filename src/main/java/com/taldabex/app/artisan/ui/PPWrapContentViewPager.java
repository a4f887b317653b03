/*
 * Gives a ViewPager its height from its pages when the parent does not fix it. It works out the
 * tallest page currently present as a child and passes that to ViewPager as an exact height.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 高度自适应内容的ViewPager（wrap_content）
 * 
 * Unless its height is exact, the pager is as tall as its tallest page. An image page counts as
 * tall as its picture scaled to the pager's width. While nothing has a height yet (images still
 * loading) the pager is square, as tall as it is wide.
 */
public class PPWrapContentViewPager extends ViewPager {

	public PPWrapContentViewPager(Context context) {
		super(context);
	}

	public PPWrapContentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Pages are sized against the width inside the padding; the padding is added back to
			// the height below.
			int contentWidth = width - getPaddingLeft() - getPaddingRight();
			int height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childHeight = 0;
				Drawable drawable = (child instanceof ImageView) ? ((ImageView) child).getDrawable() : null;
				if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
						&& contentWidth > 0) {
					// An image page scales its picture to the content width: a content width of
					// 1080 with an 800 by 600 picture gives 1080 * 600 / 800 = 810.
					childHeight = contentWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
				} else if (!(child instanceof ImageView)) {
					child.measure(MeasureSpec.makeMeasureSpec(contentWidth > 0 ? contentWidth : 0,
							contentWidth > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					childHeight = child.getMeasuredHeight();
				}
				height = Math.max(height, childHeight);
			}
			if (height == 0) {
				// With no height from any page, the pager falls back to a square of the content
				// width.
				height = contentWidth > 0 ? contentWidth : 0;
			}
			height += getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				// Under AT_MOST, the result is capped at the size the parent allows.
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
