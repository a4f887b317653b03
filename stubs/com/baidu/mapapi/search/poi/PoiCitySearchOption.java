// Stand-in for the Baidu map SDK's PoiCitySearchOption: a keyword search for places in one city.
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {

	String mCity;
	String mKeyword;
	int mPageCapacity = 10;

	public PoiCitySearchOption() {
	}

	public PoiCitySearchOption city(String city) {
		mCity = city;
		return this;
	}

	public PoiCitySearchOption keyword(String keyword) {
		mKeyword = keyword;
		return this;
	}

	public PoiCitySearchOption pageCapacity(int pageCapacity) {
		mPageCapacity = pageCapacity;
		return this;
	}
}
