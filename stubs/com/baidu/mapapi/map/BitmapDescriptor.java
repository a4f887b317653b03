// Stand-in for the Baidu map SDK's BitmapDescriptor: an icon for a map overlay. Here it only remembers the
// drawable resource it was made from, since nothing is drawn on a map.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/** Test hook: the drawable resource id given to BitmapDescriptorFactory.fromResource. */
	public int getResourceId() {
		return mResourceId;
	}
}
