/*
 * Order-data change event carrying one flag, which is false unless the sender sets it.
 */
package com.taldabex.app.artisan.util.events;

public class PPOrderDataChangeEvent {
	/** 是否打开订单页面 */
	public boolean mOpenOrderPage = false;
}
