/*
 * Reports whether an active network is connected; its receiver stores that state in a shared
 * global and then broadcasts it as a bus event.
 */
package com.taldabex.app.artisan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taldabex.app.artisan.Common;
import com.taldabex.app.artisan.util.events.PPNetworkEvent;

public class NetworkHelper {

	public static boolean isNetConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When there is no active network the result is null, which counts as disconnected.
		return info != null && info.isConnected();
	}

	/** 网络状态变化时更新Common.gNetworkStatus并通知订阅者 */
	public static class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			PPNetworkEvent event = new PPNetworkEvent();
			event.mStatus = isNetConnected(context) ? Common.NETWORK_OK : Common.NETWORK_DISCONNECT;
			// The global is set before the event is posted, so subscribers that read it see the
			// new value.
			Common.gNetworkStatus = event.mStatus;
			PPBusProvider.getInstance().post(event);
		}
	}
}
