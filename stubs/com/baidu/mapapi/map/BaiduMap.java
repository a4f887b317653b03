// Stand-in for the Baidu map SDK's BaiduMap: the controller of a MapView. The real one drives a native map
// renderer fed from the vendor's tile servers; none of that exists here, so this one only keeps the state it is
// given (settings, overlays, own-location data, the last camera move, listeners) for tests to read, and lets a
// test play a long press on the map with performMapLongClick.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	private boolean mBuildingsEnabled = false;
	private boolean mMyLocationEnabled = false;
	private int mMapType = MAP_TYPE_NORMAL;
	private MyLocationConfiguration mMyLocationConfiguration;
	private MyLocationData mMyLocationData;
	private MapStatusUpdate mLastMapStatusUpdate;
	private OnMapLongClickListener mOnMapLongClickListener;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();

	BaiduMap() {
	}

	public void setBuildingsEnabled(boolean enabled) {
		mBuildingsEnabled = enabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setMapType(int mapType) {
		mMapType = mapType;
	}

	// Spelled as in the SDK the app was written against.
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		mMyLocationConfiguration = configuration;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void clear() {
		mOverlays.clear();
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = new Overlay(options);
		mOverlays.add(overlay);
		return overlay;
	}

	public void setMyLocationData(MyLocationData data) {
		mMyLocationData = data;
	}

	public MyLocationData getLocationData() {
		return mMyLocationData;
	}

	public void animateMapStatus(MapStatusUpdate update) {
		if (update != null)
			mLastMapStatusUpdate = update;
	}

	public int getMapType() {
		return mMapType;
	}

	public boolean isBuildingsEnabled() {
		return mBuildingsEnabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	// ---- test hooks ----

	/** Plays a long press on the map at point: calls the stored OnMapLongClickListener, if any, at once. */
	public boolean performMapLongClick(LatLng point) {
		OnMapLongClickListener listener = mOnMapLongClickListener;
		if (listener == null)
			return false;
		listener.onMapLongClick(point);
		return true;
	}

	public OnMapLongClickListener getOnMapLongClickListener() {
		return mOnMapLongClickListener;
	}

	/** The overlays added since the last clear(), oldest first. */
	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(mOverlays);
	}

	public MyLocationConfiguration getMyLocationConfiguration() {
		return mMyLocationConfiguration;
	}

	/** The last update given to animateMapStatus, or null. */
	public MapStatusUpdate getLastMapStatusUpdate() {
		return mLastMapStatusUpdate;
	}
}
