// Stand-in for the Baidu location SDK's LocationClient: there is no positioning device or location service here,
// so no fix is ever invented. A fix exists only when a test hands one in with deliver(BDLocation). It becomes the
// "current fix" and goes to the listeners of every started client; start() and requestLocation() hand over the
// current fix when there is one and do nothing otherwise. Listeners are always called on the main looper.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final List<LocationClient> sStartedClients = new ArrayList<LocationClient>();
	private static BDLocation sCurrentFix = null;

	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mDebug = false;
	private boolean mStarted = false;

	public LocationClient(Context context) {
		mContext = context;
	}

	public synchronized void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null)
			mOption = option;
	}

	public LocationClientOption getLocOption() {
		return mOption;
	}

	public boolean isStarted() {
		synchronized (LocationClient.class) {
			return mStarted;
		}
	}

	public void start() {
		BDLocation fix;
		synchronized (LocationClient.class) {
			if (mStarted)
				return;
			mStarted = true;
			sStartedClients.add(this);
			fix = sCurrentFix;
		}
		if (fix != null)
			post(fix);
	}

	/** @return 0 when the request was taken, 1 when the client is not started. */
	public int requestLocation() {
		BDLocation fix;
		synchronized (LocationClient.class) {
			if (!mStarted)
				return 1;
			fix = sCurrentFix;
		}
		if (fix != null)
			post(fix);
		return 0;
	}

	private void post(final BDLocation fix) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<BDLocationListener> listeners;
				synchronized (LocationClient.this) {
					listeners = new ArrayList<BDLocationListener>(mListeners);
				}
				for (BDLocationListener listener : listeners)
					listener.onReceiveLocation(fix);
			}
		});
	}

	// ---- test hooks ----

	/**
	 * Makes fix the current fix and posts it (main looper) to the listeners of every started client. A null fix
	 * clears the current fix and delivers nothing.
	 */
	public static void deliver(BDLocation fix) {
		List<LocationClient> clients;
		synchronized (LocationClient.class) {
			sCurrentFix = fix;
			clients = new ArrayList<LocationClient>(sStartedClients);
		}
		if (fix == null)
			return;
		for (LocationClient client : clients)
			client.post(fix);
	}

	/** The fix given to the last deliver call, or null. */
	public static synchronized BDLocation getCurrentFix() {
		return sCurrentFix;
	}

	/** Forgets the current fix and all started clients (call between tests). */
	public static void reset() {
		synchronized (LocationClient.class) {
			sCurrentFix = null;
			for (LocationClient client : sStartedClients)
				client.mStarted = false;
			sStartedClients.clear();
		}
	}
}
