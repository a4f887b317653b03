// Stand-in for the Baidu map SDK's PoiDetailResult: details of one place. No detail search is offered here, so
// it is only named by the listener interface.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

	public PoiDetailResult() {
	}
}
