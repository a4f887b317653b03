// Stand-in for the Baidu push SDK's PushManager: the real one binds a background push service to the vendor's
// servers and later reports a channel id to the app's receiver. No push service can be reached here, so
// nothing is bound and no message ever arrives; the calls are only recorded in static fields that tests read.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PushManager {

	private static boolean sWorking = false;
	private static int sLoginType = -1;
	private static String sApiKey = null;
	private static int sStartCount = 0;
	private static int sStopCount = 0;
	private static final Set<String> sTags = new LinkedHashSet<String>();

	private PushManager() {
	}

	public static synchronized void startWork(Context context, int loginType, String apiKey) {
		sWorking = true;
		sLoginType = loginType;
		sApiKey = apiKey;
		sStartCount++;
	}

	public static synchronized void stopWork(Context context) {
		sWorking = false;
		sStopCount++;
	}

	/**
	 * Tags only go into a local set, and no set-tags or delete-tags answer ever reaches the app's
	 * receiver, unlike the real service.
	 */
	public static synchronized void setTags(Context context, List<String> tags) {
		if (tags != null)
			sTags.addAll(tags);
	}

	public static synchronized void delTags(Context context, List<String> tags) {
		if (tags != null)
			sTags.removeAll(tags);
	}

	// ---- test hooks ----

	/** True between startWork and stopWork. */
	public static synchronized boolean isWorking() {
		return sWorking;
	}

	public static synchronized int getLoginType() {
		return sLoginType;
	}

	public static synchronized String getApiKey() {
		return sApiKey;
	}

	public static synchronized int getStartCount() {
		return sStartCount;
	}

	public static synchronized int getStopCount() {
		return sStopCount;
	}

	/** The tags set and not deleted since the last reset, in the order they were first set. */
	public static synchronized List<String> getTags() {
		return new ArrayList<String>(sTags);
	}

	public static synchronized void reset() {
		sWorking = false;
		sLoginType = -1;
		sApiKey = null;
		sStartCount = 0;
		sStopCount = 0;
		sTags.clear();
	}
}
