// Stand-in for the Baidu map SDK's PoiInfo: one named place (point of interest). location may be null.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

	public String name;
	public String address;
	public String city;
	public LatLng location;

	public PoiInfo() {
	}

	@Override
	public String toString() {
		return name + " (" + address + ")";
	}
}
