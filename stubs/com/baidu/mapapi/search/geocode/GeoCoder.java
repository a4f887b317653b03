// Stand-in for the Baidu map SDK's GeoCoder: the real one asks the vendor's online geocoding service, which cannot
// be reached here. Reverse geocoding answers from the in-memory Gazetteer instead: the registered places that
// have a location, nearest first (at most 10), or RESULT_NOT_FOUND with a null list when there are none. The
// answer is delivered later on the main looper, as the real one arrives asynchronously; nothing is delivered after
// destroy().
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Gazetteer;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {

	private static final int MAX_POIS = 10;

	private OnGetGeoCoderResultListener mListener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	/** @return false (and no answer) when the option has no location. */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option == null || option.mLocation == null)
			return false;
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		result.mLocation = option.mLocation;
		List<PoiInfo> places = Gazetteer.nearest(option.mLocation, MAX_POIS);
		if (places.isEmpty()) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.error = SearchResult.ERRORNO.NO_ERROR;
			result.mPoiList = places;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				OnGetGeoCoderResultListener listener = mListener;
				if (listener != null)
					listener.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		mListener = null;
	}
}
