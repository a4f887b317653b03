/*
 * Runs PayTask.pay on a new thread rather than the caller's thread, then hands the raw result
 * string to the caller's Handler, where Result can parse it.
 */
package com.taldabex.app.artisan.util.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

/**
 * 支付宝支付：在后台线程调用支付，结果以 what=1、obj=结果字符串 发给handler
 */
public class AliPayUtil {

	public static final int SDK_PAY_FLAG = 1;

	public void payByAli(final Activity activity, final String orderString, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new PayTask(activity).pay(orderString, true);
				// obtainMessage puts SDK_PAY_FLAG in what and the string in obj, so the handler
				// must check what.
				Message msg = handler.obtainMessage(SDK_PAY_FLAG, result);
				handler.sendMessage(msg);
			}
		}).start();
	}
}
