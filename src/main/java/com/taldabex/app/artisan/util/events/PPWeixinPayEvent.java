/*
 * Payment result event that WXPayEntryActivity posts, copying the SDK response's errCode into it.
 */
package com.taldabex.app.artisan.util.events;

public class PPWeixinPayEvent {
	/** 0:成功 -2:取消 其他:失败 */
	public int errCode = 0;
}
