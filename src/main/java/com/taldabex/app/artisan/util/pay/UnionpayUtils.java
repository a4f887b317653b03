/*
 * Thin static wrapper that passes tn and mode to UPPayAssistEx.startPay, with null for its two
 * other arguments.
 */
package com.taldabex.app.artisan.util.pay;

import android.app.Activity;

import com.unionpay.UPPayAssistEx;

/**
 * 银联支付：结果通过onActivityResult的"pay_result"返回（success/fail/cancel）
 */
public class UnionpayUtils {

	public static void pay(Activity activity, String tn, String mode) {
		UPPayAssistEx.startPay(activity, null, null, tn, mode);
	}
}
