// Stand-in for the Baidu location SDK's LocationClient: there is no positioning device or location service here.
// The "current fix" comes from settings, the system properties location.latitude, location.longitude and
// location.city (default: central 广州市, a city the backend replacement serves); tests may replace it with
// deliver(BDLocation), or clear it with deliver(null). start() and requestLocation() hand the current fix (as it
// is when the answer arrives) to the listeners, and nothing when there is none. Listeners are always called on
// the main looper.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final List<LocationClient> sStartedClients = new ArrayList<LocationClient>();
	private static BDLocation sCurrentFix = settingsFix();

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
		synchronized (LocationClient.class) {
			if (mStarted)
				return;
			mStarted = true;
			sStartedClients.add(this);
		}
		post();
	}

	/** @return 0 when the request was taken, 1 when the client is not started. */
	public int requestLocation() {
		// Only 0 or 1 comes back here: a client with no listeners, or one asked again too soon,
		// still gets 0, where the real client reports its own error codes for those cases.
		synchronized (LocationClient.class) {
			if (!mStarted)
				return 1;
		}
		post();
		return 0;
	}

	/** Posts the current fix, as it is when the post runs, to the listeners (nothing when there is none). */
	private void post() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The fix ignores mOption: it carries the city even without setIsNeedAddress(true)
				// and is never converted to the coordinate type that was asked for, unlike the
				// real client.
				BDLocation fix = getCurrentFix();
				if (fix == null)
					return;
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
	 * clears the current fix (until reset()) and delivers nothing, not even answers already on their way.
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
			client.post();
	}

	/** The fix from the settings, or the one given to the last deliver call since; null after deliver(null). */
	public static synchronized BDLocation getCurrentFix() {
		return sCurrentFix;
	}

	/** Brings back the fix from the settings and forgets all started clients (call between tests). */
	public static void reset() {
		synchronized (LocationClient.class) {
			sCurrentFix = settingsFix();
			for (LocationClient client : sStartedClients)
				client.mStarted = false;
			sStartedClients.clear();
		}
	}

	/** The fix the settings name: location.latitude, location.longitude, location.city (default: 广州市). */
	private static BDLocation settingsFix() {
		BDLocation fix = new BDLocation();
		fix.setLatitude(Double.parseDouble(System.getProperty("location.latitude", "23.1291")));
		fix.setLongitude(Double.parseDouble(System.getProperty("location.longitude", "113.2644")));
		fix.setCity(System.getProperty("location.city", "广州市"));
		fix.setRadius(30f);
		return fix;
	}
}
