/*
 * A GridView whose onMeasure replaces the height spec, so its measured height covers every row
 * instead of the space the parent offers.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 全部展开的GridView（放在ScrollView中使用）
 * 
 * It measures itself tall enough for all its rows, so it never scrolls by itself and the outer
 * ScrollView scrolls the whole page. Every row is as tall as the first cell.
 */
public class ExpandableLoadMoreGridView extends GridView {

	public ExpandableLoadMoreGridView(Context context) {
		super(context);
	}

	public ExpandableLoadMoreGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableLoadMoreGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge size makes GridView add up the height of every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
