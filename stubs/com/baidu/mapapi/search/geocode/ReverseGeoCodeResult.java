// Stand-in for the Baidu map SDK's ReverseGeoCodeResult: the places found around a point, nearest first.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

	LatLng mLocation;
	List<PoiInfo> mPoiList;

	public ReverseGeoCodeResult() {
	}

	/** The point that was looked up. */
	public LatLng getLocation() {
		return mLocation;
	}

	/** The places around it, nearest first; null when none were found. */
	public List<PoiInfo> getPoiList() {
		return mPoiList;
	}
}
