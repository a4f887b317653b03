/*
 * Posts tasks to the main looper through one shared handler; the context argument isn't used.
 */
package com.taldabex.app.artisan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程执行任务
 */
public class ThreadUtil {

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static void runInMainThread(Context context, Runnable runnable) {
		// Tasks are always queued, even when posted from the main thread, so they run after the
		// current message finishes.
		sHandler.post(runnable);
	}

	public static void runInMainThread(Context context, Runnable runnable, long delayMillis) {
		sHandler.postDelayed(runnable, delayMillis);
	}
}
