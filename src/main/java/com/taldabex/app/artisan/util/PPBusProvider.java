/*
 * Hands out the process-wide default EventBus, so all posters and subscribers share one bus.
 */
package com.taldabex.app.artisan.util;

import de.greenrobot.event.EventBus;

/**
 * 全局事件总线，订阅者实现 public void onEvent(Object event)
 */
public class PPBusProvider {

	public static EventBus getInstance() {
		return EventBus.getDefault();
	}
}
