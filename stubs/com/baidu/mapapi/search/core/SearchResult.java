// Stand-in for the Baidu map SDK's SearchResult: the common base of search/geocode answers, with its error code.
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_KEYWORD, KEY_ERROR, NETWORK_ERROR, NETWORK_TIME_OUT
	}

	public ERRORNO error = ERRORNO.NO_ERROR;

	public SearchResult() {
	}
}
