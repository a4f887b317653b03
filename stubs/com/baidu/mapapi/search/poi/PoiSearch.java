// Stand-in for the Baidu map SDK's PoiSearch: the real one asks the vendor's online place search, which cannot be
// reached here. searchInCity answers from the in-memory Gazetteer instead: the places in that city (or with no
// city) whose name or address contains the keyword, in registration order, at most pageCapacity of them; or
// RESULT_NOT_FOUND with a null list. The answer is delivered later on the main looper, as the real one arrives
// asynchronously; nothing is delivered after destroy().
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Gazetteer;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiSearch {

	private OnGetPoiSearchResultListener mListener;
	private boolean mDestroyed = false;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		mListener = listener;
	}

	/** Convenience for tests: same as Gazetteer.add(place). */
	public static void addPlace(PoiInfo place) {
		Gazetteer.add(place);
	}

	/** @return false (and no answer) after destroy() or without an option. */
	public boolean searchInCity(PoiCitySearchOption option) {
		if (mDestroyed || option == null)
			return false;
		final PoiResult result = new PoiResult();
		List<PoiInfo> places = Gazetteer.search(option.mCity, option.mKeyword, option.mPageCapacity);
		if (places.isEmpty()) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.error = SearchResult.ERRORNO.NO_ERROR;
			result.mAllPoi = places;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				OnGetPoiSearchResultListener listener = mListener;
				if (!mDestroyed && listener != null)
					listener.onGetPoiResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		mDestroyed = true;
		mListener = null;
	}
}
