// Stand-in for the UnionPay payment plugin's UPPayAssistEx: the real startPay opens the UnionPay app, which
// later returns to the calling activity's onActivityResult (request code 10) with the extra "pay_result" =
// "success" | "fail" | "cancel". There is no UnionPay app here. startPay only records the call (the activity,
// tn and mode) as the pending payment and returns 0 at once. A test ends the pending payment with
// deliverResult(), which calls the recorded activity's onActivityResult(10, RESULT_OK, {"pay_result": ...}) on
// the calling thread. The result is "cancel" unless the test called setNextPayResult(...) before.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UPPayAssistEx {

	public static final int PLUGIN_VALID = 0;
	public static final int PLUGIN_NOT_FOUND = -1;

	/** The request code the result comes back with. */
	public static final int REQUEST_CODE = 10;
	public static final String EXTRA_PAY_RESULT = "pay_result";

	private static Activity sPendingActivity = null;
	private static String sLastTn = null;
	private static String sLastMode = null;
	private static String sNextPayResult = null;
	private static int sStartCount = 0;

	private UPPayAssistEx() {
	}

	/**
	 * spId and sysProvider are ignored, and the result is always PLUGIN_VALID; the real plugin
	 * returns PLUGIN_NOT_FOUND when the UnionPay app is missing.
	 */
	public static synchronized int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
		sPendingActivity = activity;
		sLastTn = tn;
		sLastMode = mode;
		sStartCount++;
		return PLUGIN_VALID;
	}

	// ---- test hooks ----

	/** The "pay_result" of the next delivered payment only: "success", "fail" or "cancel". */
	public static synchronized void setNextPayResult(String payResult) {
		sNextPayResult = payResult;
	}

	/** The activity of the pending payment (started and not yet delivered), or null. */
	public static synchronized Activity getPendingActivity() {
		return sPendingActivity;
	}

	public static synchronized String getLastTn() {
		return sLastTn;
	}

	public static synchronized String getLastMode() {
		return sLastMode;
	}

	public static synchronized int getStartCount() {
		return sStartCount;
	}

	/**
	 * Ends the pending payment: calls its activity's onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data) where
	 * data has the extra "pay_result". Call it on the main thread. Returns false when no payment is pending.
	 */
	public static boolean deliverResult() {
		Activity activity;
		String payResult;
		synchronized (UPPayAssistEx.class) {
			activity = sPendingActivity;
			payResult = (sNextPayResult != null) ? sNextPayResult : "cancel";
			if (activity == null)
				return false;
			sPendingActivity = null;
			sNextPayResult = null;
		}
		Intent data = new Intent();
		data.putExtra(EXTRA_PAY_RESULT, payResult);
		try {
			Method method = findOnActivityResult(activity.getClass());
			method.setAccessible(true);
			method.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot deliver the UnionPay result", e);
		}
		return true;
	}

	public static synchronized void reset() {
		sPendingActivity = null;
		sLastTn = null;
		sLastMode = null;
		sNextPayResult = null;
		sStartCount = 0;
	}

	/**
	 * onActivityResult is protected on Activity, so it is looked up with getDeclaredMethod up the
	 * superclass chain and made accessible before the call.
	 */
	private static Method findOnActivityResult(Class<?> cls) throws NoSuchMethodException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException("onActivityResult");
	}
}
