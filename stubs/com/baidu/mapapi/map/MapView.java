// Stand-in for the Baidu map SDK's MapView: the real one is a native OpenGL map that loads tiles from the
// vendor. Here it is a plain, map-coloured View (no tiles can be had) that owns one BaiduMap controller and
// records its lifecycle calls.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	public static final int STATE_CREATED = 0;
	public static final int STATE_RESUMED = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_DESTROYED = 3;

	private final BaiduMap mMap = new BaiduMap();
	private int mState = STATE_CREATED;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundColor(0xFFEAE6DD);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	public void onResume() {
		mState = STATE_RESUMED;
	}

	public void onPause() {
		mState = STATE_PAUSED;
	}

	public void onDestroy() {
		mState = STATE_DESTROYED;
	}

	/** Test hook: one of the STATE_ constants, from the last lifecycle call. */
	public int getState() {
		return mState;
	}
}
