// Stand-in for the Baidu mobile statistics SDK's StatService: the real one collects usage data and uploads it
// to the vendor. No analytics run here, so every call is accepted and does nothing.
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;

public class StatService {

	private StatService() {
	}

	public static void setAppKey(String appKey) {
	}

	public static void setAppChannel(Context context, String channel, boolean saveChannel) {
	}

	public static void setOn(Context context, int exceptionLog) {
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean onlyWifi) {
	}

	public static void setSessionTimeOut(int seconds) {
	}

	public static void setDebugOn(boolean debug) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
