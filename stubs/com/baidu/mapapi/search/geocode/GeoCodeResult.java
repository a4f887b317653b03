// Stand-in for the Baidu map SDK's GeoCodeResult (address to point). The app never asks for one; the type is
// only named by the listener interface.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

	LatLng mLocation;
	String mAddress;

	public GeoCodeResult() {
	}

	public LatLng getLocation() {
		return mLocation;
	}

	public String getAddress() {
		return mAddress;
	}
}
