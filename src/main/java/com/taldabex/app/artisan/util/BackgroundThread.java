/*
 * Runs posted tasks one after another, in the order they were posted, on a single background
 * thread that starts on first use.
 */
package com.taldabex.app.artisan.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 后台工作线程
 */
public class BackgroundThread {

	private static Handler sHandler = null;

	public static synchronized void post(Runnable runnable) {
		// The method is synchronized, so concurrent first calls still start only one thread.
		if (sHandler == null) {
			HandlerThread thread = new HandlerThread("background");
			thread.start();
			sHandler = new Handler(thread.getLooper());
		}
		sHandler.post(runnable);
	}
}
