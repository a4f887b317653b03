// Stand-in for the Alipay SDK's PayTask: the real one opens Alipay (app or web page), lets the user pay and
// blocks until a result string comes back. No Alipay can be reached here, so pay() returns at once with the
// "user cancelled" answer (resultStatus 6001): nothing is ever paid unless a test has called
// setNextResultStatus(status) first, in which case the next pay() call (only that one) answers with that status.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static String sNextResultStatus = null;
	private static String sLastOrderInfo = null;
	private static int sPayCount = 0;

	private final Activity mActivity;

	public PayTask(Activity activity) {
		mActivity = activity;
	}

	/** Blocking; returns "resultStatus={..};memo={..};result={..}". */
	public String pay(String orderInfo, boolean showLoading) {
		// showLoading is ignored and no Alipay screen opens; on "9000" the result part only echoes
		// orderInfo, where the real SDK returns Alipay's own signed answer.
		String status;
		synchronized (PayTask.class) {
			sLastOrderInfo = orderInfo;
			sPayCount++;
			status = (sNextResultStatus != null) ? sNextResultStatus : "6001";
			sNextResultStatus = null;
		}
		String result = "9000".equals(status) && orderInfo != null ? orderInfo : "";
		return "resultStatus={" + status + "};memo={" + memo(status) + "};result={" + result + "}";
	}

	private static String memo(String status) {
		if ("9000".equals(status))
			return "处理成功";
		if ("8000".equals(status))
			return "正在处理中";
		if ("4000".equals(status))
			return "订单支付失败";
		if ("6001".equals(status))
			return "用户中途取消";
		if ("6002".equals(status))
			return "网络连接出错";
		return "";
	}

	// ---- test hooks ----

	/** The resultStatus of the next pay() call only, e.g. "9000" (paid), "8000", "4000", "6001". */
	public static synchronized void setNextResultStatus(String status) {
		sNextResultStatus = status;
	}

	/** The orderInfo given to the last pay() call, or null. */
	public static synchronized String getLastOrderInfo() {
		return sLastOrderInfo;
	}

	/** How many times pay() has been called since the last reset. */
	public static synchronized int getPayCount() {
		return sPayCount;
	}

	public static synchronized void reset() {
		sNextResultStatus = null;
		sLastOrderInfo = null;
		sPayCount = 0;
	}
}
