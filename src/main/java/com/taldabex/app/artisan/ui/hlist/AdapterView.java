/*
 * Abstract base for adapter-backed view groups. Subclasses store the adapter through getAdapter
 * and setAdapter. This class answers count, item and id queries through that adapter and
 * dispatches item clicks. All position look-ups handle a missing adapter and out-of-range
 * positions themselves instead of passing them on to the adapter.
 */
package com.taldabex.app.artisan.ui.hlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * 以Adapter提供子View的ViewGroup（横向列表的基类）
 * 
 * Holds the item click listener and the position based look-ups; the subclass lays out the
 * adapter's views.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

	/** 点击某一项的回调 */
	public interface OnItemClickListener {
		/**
		 * @param parent
		 *            the AdapterView that was clicked
		 * @param view
		 *            the item view (or whatever view performItemClick was given)
		 * @param position
		 *            the adapter position
		 * @param id
		 *            the adapter's row id
		 */
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * Only one listener is kept; setting another replaces it, and null removes it.
	 */
	private OnItemClickListener mOnItemClickListener;

	public AdapterView(Context context) {
		super(context);
	}

	public AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public final OnItemClickListener getOnItemClickListener() {
		return mOnItemClickListener;
	}

	/**
	 * 调用点击回调
	 * 
	 * @return true if a listener was called
	 */
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener != null) {
			// The click sound plays only when a listener exists, so an unhandled click is silent.
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemClick(this, view, position, id);
			return true;
		}
		return false;
	}

	/** 数据数量 */
	public int getCount() {
		T adapter = getAdapter();
		// Without an adapter, the view counts as empty.
		return adapter == null ? 0 : adapter.getCount();
	}

	/** 某位置的数据，越界返回null */
	public Object getItemAtPosition(int position) {
		T adapter = getAdapter();
		// Positions are checked against the adapter's count first, so this method never asks the
		// adapter for -1 or for count.
		return (adapter == null || position < 0 || position >= adapter.getCount()) ? null : adapter.getItem(position);
	}

	public long getItemIdAtPosition(int position) {
		T adapter = getAdapter();
		// -1 marks an invalid position or a missing adapter, since the adapter is not called in
		// those cases.
		return (adapter == null || position < 0 || position >= adapter.getCount()) ? -1 : adapter.getItemId(position);
	}
}
