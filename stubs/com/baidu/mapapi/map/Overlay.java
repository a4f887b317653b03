// Stand-in for the Baidu map SDK's Overlay: something placed on the map by BaiduMap.addOverlay. Here it keeps
// the options it was made from.
package com.baidu.mapapi.map;

public class Overlay {

	private final OverlayOptions mOptions;

	Overlay(OverlayOptions options) {
		mOptions = options;
	}

	/** Test hook: the options given to addOverlay. */
	public OverlayOptions getOptions() {
		return mOptions;
	}
}
