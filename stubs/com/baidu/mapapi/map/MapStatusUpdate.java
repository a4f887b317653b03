// Stand-in for the Baidu map SDK's MapStatusUpdate: a requested change of the map's centre and zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

	private final LatLng mTarget;
	private final float mZoom;

	MapStatusUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	/** The new map centre. */
	public LatLng getTarget() {
		return mTarget;
	}

	/** The new zoom level, or NaN when the zoom stays. */
	public float getZoom() {
		return mZoom;
	}
}
