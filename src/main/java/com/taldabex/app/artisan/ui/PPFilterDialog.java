/*
 * Bottom-sheet filter with two groups of toggle buttons built from lists of maps, one for price
 * ranges and one for colours. Each group keeps a pending choice, which button taps, reset and
 * refreshSelection() work on, and a confirmed choice that only OK copies from the pending one.
 * display() seeds the pending choice from the confirmed one, so anything picked and then abandoned
 * is dropped. Choices are matched by object identity, not by map contents. The view lists are
 * filled in the same order as the data lists, so index i in one matches index i in the other.
 */
package com.taldabex.app.artisan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldabex.app.artisan.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 作品筛选对话框（价格区间和颜色）
 * 
 * Price and colour labels are shown as buttons, three to a row. A tap selects one of a group, a
 * second tap on it clears it. Reset clears both; OK reports the choice (null for "any") and
 * closes. The dialog is made once and kept: the last confirmed choice shows again on the next
 * display(), and a choice left without OK is forgotten.
 */
public class PPFilterDialog {

	public static interface OnSelectedListener {
		void onSelected(HashMap<String, Object> cost, HashMap<String, Object> color);
	}

	/** 每行的按钮数 */
	private static final int COLUMNS = 3;

	private Context mContext = null;
	private AlertDialog mDialog = null;
	private View layout = null;

	private ArrayList<HashMap<String, Object>> mCosts = null;
	private ArrayList<HashMap<String, Object>> mColors = null;
	private ArrayList<TextView> mCostViews = new ArrayList<TextView>();
	private ArrayList<TextView> mColorViews = new ArrayList<TextView>();

	/** 已确认的选择 */
	private HashMap<String, Object> mSelectedCost = null;
	private HashMap<String, Object> mSelectedColor = null;
	/** 正在编辑的选择 */
	private HashMap<String, Object> mPendingCost = null;
	private HashMap<String, Object> mPendingColor = null;

	private OnSelectedListener mListener = null;

	public PPFilterDialog(Context context, ArrayList<HashMap<String, Object>> costs,
			ArrayList<HashMap<String, Object>> colors) {
		mContext = context;
		// Null lists are treated as empty, which leaves a group without buttons but keeps the
		// index loops in refreshSelection() valid.
		mCosts = costs == null ? new ArrayList<HashMap<String, Object>>() : costs;
		mColors = colors == null ? new ArrayList<HashMap<String, Object>>() : colors;

		mDialog = new AlertDialog.Builder(mContext).create();
		// Touching outside closes the dialog without calling the listener; the pending choice is
		// replaced at the next display().
		mDialog.setCanceledOnTouchOutside(true);

		layout = LayoutInflater.from(mContext).inflate(R.layout.layout_activity_filter, null);
		fillOptions((LinearLayout) layout.findViewById(R.id.filter_price_container), mCosts, mCostViews, true);
		fillOptions((LinearLayout) layout.findViewById(R.id.filter_color_container), mColors, mColorViews, false);

		layout.findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset clears only the pending choice; nothing is reported until OK.
				mPendingCost = null;
				mPendingColor = null;
				refreshSelection();
			}
		});

		layout.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each pending choice, possibly null for "any", becomes the confirmed state that
				// the next display() starts from.
				mSelectedCost = mPendingCost;
				mSelectedColor = mPendingColor;
				// The confirmed state is stored before the dialog closes and the listener runs, so
				// the listener already sees the final choice.
				mDialog.dismiss();
				if (mListener != null) {
					mListener.onSelected(mSelectedCost, mSelectedColor);
				}
			}
		});
	}

	/** 按钮上的文字：label_name，没有时用name或价格区间 */
	private String getLabel(HashMap<String, Object> item) {
		Object name = item.get("label_name");
		if (name == null) {
			name = item.get("name");
		}
		// Example: a map with only price_start 100 and price_end 200 gives the label 100-200元; a
		// map with none of the three keys gives an empty label.
		if (name == null && item.get("price_start") != null) {
			name = item.get("price_start") + "-" + item.get("price_end") + "元";
		}
		return name == null ? "" : name.toString();
	}

	private void fillOptions(LinearLayout container, ArrayList<HashMap<String, Object>> items,
			ArrayList<TextView> views, final boolean isCost) {
		float density = mContext.getResources().getDisplayMetrics().density;
		LinearLayout row = null;
		for (int i = 0; i < items.size(); i++) {
			// A new horizontal row starts at every third item: with 7 items, rows start at indexes
			// 0, 3 and 6.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(mContext);
				row.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = (int) (10 * density);
				container.addView(row, rowParams);
			}
			final HashMap<String, Object> item = items.get(i);
			TextView button = new TextView(mContext);
			button.setText(getLabel(item));
			button.setGravity(Gravity.CENTER);
			button.setSingleLine(true);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			button.setBackgroundResource(R.drawable.filter_item_bg_selector);
			button.setClickable(true);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isCost) {
						// Comparing with == makes a second tap on the same map clear the choice; a
						// different map with equal contents still counts as a new choice.
						mPendingCost = (mPendingCost == item) ? null : item;
					} else {
						mPendingColor = (mPendingColor == item) ? null : item;
					}
					refreshSelection();
				}
			});
			// Zero width with weight 1 splits each row into equal cells whatever the label
			// lengths.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) (32 * density), 1);
			params.leftMargin = (int) (5 * density);
			params.rightMargin = (int) (5 * density);
			row.addView(button, params);
			// views gets one entry per item in item order, which refreshSelection() relies on to
			// pair mCostViews.get(i) with mCosts.get(i).
			views.add(button);
		}
		// empty cells keep the last row's buttons as wide as the others
		if (row != null) {
			// With 7 items, 7 % 3 = 1, so fillers go into cells 1 and 2 of the last row; when the
			// count is a multiple of three the loop starts at 0 and the i != 0 test adds none.
			for (int i = items.size() % COLUMNS; i != 0 && i < COLUMNS; i++) {
				View filler = new View(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1);
				params.leftMargin = (int) (5 * density);
				params.rightMargin = (int) (5 * density);
				row.addView(filler, params);
			}
		}
	}

	private void refreshSelection() {
		for (int i = 0; i < mCostViews.size(); i++) {
			markSelected(mCostViews.get(i), mCosts.get(i) == mPendingCost);
		}
		for (int i = 0; i < mColorViews.size(); i++) {
			markSelected(mColorViews.get(i), mColors.get(i) == mPendingColor);
		}
	}

	private void markSelected(TextView view, boolean selected) {
		view.setSelected(selected);
		// The selected look comes from the selector background, through setSelected, plus white
		// text; unselected text is set to one fixed dark colour.
		view.setTextColor(selected ? Color.WHITE : 0xFF333333);
	}

	/** 显示对话框 */
	public void display(OnSelectedListener listener) {
		mListener = listener;
		// Starting from the confirmed choice discards earlier taps that were not confirmed with
		// OK.
		mPendingCost = mSelectedCost;
		mPendingColor = mSelectedColor;
		refreshSelection();

		mDialog.show();
		// The same layout is reused on every display(), so it is taken out of its previous parent
		// before setContentView attaches it again.
		if (layout.getParent() instanceof ViewGroup) {
			((ViewGroup) layout.getParent()).removeView(layout);
		}
		mDialog.setContentView(layout);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		// Full width, content height and bottom gravity make the dialog sit along the bottom edge
		// of the screen.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		mDialog.getWindow().setAttributes(lp);
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
