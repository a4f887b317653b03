// Stand-in for the Baidu map SDK's SDKInitializer: the real one loads the native map engine and checks the
// app key with the vendor. Neither exists here; it only notes that initialize was called.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static boolean sInitialized = false;

	private SDKInitializer() {
	}

	public static void initialize(Context context) {
		sInitialized = true;
	}

	/** Test hook: whether initialize has been called in this process. */
	public static boolean isInitialized() {
		return sInitialized;
	}
}
