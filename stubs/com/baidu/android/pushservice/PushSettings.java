// Stand-in for the Baidu push SDK's PushSettings: there is no push service here, the debug switch is only kept.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {

	private static boolean sDebugMode = false;

	private PushSettings() {
	}

	public static void enableDebugMode(Context context, boolean debug) {
		sDebugMode = debug;
	}

	/** Test hook: the last value given to enableDebugMode. */
	public static boolean isDebugMode() {
		return sDebugMode;
	}
}
