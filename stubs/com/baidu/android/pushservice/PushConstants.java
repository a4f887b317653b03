// Stand-in for the Baidu push SDK's PushConstants: only the login type the app passes to PushManager.startWork.
package com.baidu.android.pushservice;

public class PushConstants {

	/** startWork logs in with the app's API key. */
	public static final int LOGIN_TYPE_API_KEY = 0;

	private PushConstants() {
	}
}
