/*
 * Supplies text item views to a wheel widget: getItem checks the index against getItemsCount,
 * builds a view only when no old one is passed in, then finds its TextView and fills it from
 * getItemText. Views are either built in code or inflated from a layout, chosen by the resource
 * ids given to the constructor. Data changes reach the wheel through observers registered on a
 * shared DataSetObservable and fired by notifyDataChangedEvent.
 */
package com.taldabex.app.artisan.ui.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 文字滚轮的基础适配器
 * 
 * Subclasses give the count (getItemsCount) and the text of each item (getItemText). Items are
 * shown in a TextView built in code, or in a layout resource: either the layout's root is a
 * TextView, or itemTextResource names the TextView inside it.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	/** 没有布局资源时，用代码生成TextView */
	public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
	/** 没有资源 */
	protected static final int NO_RESOURCE = 0;

	/** 默认文字颜色 */
	public static final int DEFAULT_TEXT_COLOR = 0xFF333333;
	/** 默认文字大小（sp） */
	public static final int DEFAULT_TEXT_SIZE = 18;

	protected Context context;
	protected LayoutInflater inflater;

	/**
	 * TEXT_VIEW_ITEM_RESOURCE or NO_RESOURCE means the TextView is built in code; any other value
	 * is inflated as a layout.
	 */
	protected int itemResourceId;
	/**
	 * NO_RESOURCE means the item view itself must be the TextView; any other value is looked up as
	 * a view id inside it.
	 */
	protected int itemTextResourceId;

	private int textColor = DEFAULT_TEXT_COLOR;
	private int textSize = DEFAULT_TEXT_SIZE;

	private final DataSetObservable mObservable = new DataSetObservable();

	protected AbstractWheelTextAdapter(Context context) {
		this(context, TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource) {
		this(context, itemResource, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		inflater = LayoutInflater.from(context);
	}

	/** 某一项的文字 */
	protected abstract CharSequence getItemText(int index);

	/**
	 * Only views built after this call get the new colour, since a reused convertView keeps what
	 * it was created with.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/**
	 * The size is in sp and, like the colour, is applied only when a view is built.
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Out-of-range indices yield null rather than an exception, as the interface allows.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		if (convertView == null) {
			convertView = createView(parent);
		}
		// If no TextView is found, the view is returned with no text set.
		TextView textView = getTextView(convertView);
		if (textView != null) {
			CharSequence text = getItemText(index);
			// Null item text is shown as empty, so a reused view never keeps its previous item's
			// text.
			textView.setText(text == null ? "" : text);
		}
		return convertView;
	}

	private View createView(ViewGroup parent) {
		if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE || itemResourceId == NO_RESOURCE) {
			TextView view = new TextView(context);
			view.setTextColor(textColor);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			view.setGravity(Gravity.CENTER);
			// Item views are drawn without being attached, so no single-line (horizontally
			// scrolling) mode: that one centres its text only once attached.
			view.setMaxLines(1);
			view.setEllipsize(TextUtils.TruncateAt.END);
			// The 8 dp top and bottom padding is converted to pixels and truncated; at density 2.0
			// that is 16 px.
			int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
			view.setPadding(0, padding, 0, padding);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return view;
		}
		// attachToRoot is false, so parent only supplies layout parameters and the view is
		// returned unattached.
		return inflater.inflate(itemResourceId, parent, false);
	}

	private TextView getTextView(View view) {
		if (itemTextResourceId == NO_RESOURCE) {
			// With no inner id, a root that is not a TextView gives null.
			return view instanceof TextView ? (TextView) view : null;
		}
		View textView = view.findViewById(itemTextResourceId);
		return textView instanceof TextView ? (TextView) textView : null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// DataSetObservable throws on a null observer and on one that is already registered.
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}

	/** 数据改变时通知滚轮 */
	protected void notifyDataChangedEvent() {
		// Calls onChanged on every registered observer.
		mObservable.notifyChanged();
	}
}
