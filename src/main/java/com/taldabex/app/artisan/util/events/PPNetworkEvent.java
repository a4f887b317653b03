/*
 * Network event carrying one int status code, which is 0 unless the sender sets it.
 */
package com.taldabex.app.artisan.util.events;

public class PPNetworkEvent {
	/** 0:正常连接 1:断开连接 */
	public int mStatus = 0;
}
