/*
 * Singleton over one SharedPreferences file named after this package, storing string values. Each
 * instances() call replaces the stored context, so reads and writes use the latest caller's
 * context, and keys never written read back as an empty string.
 */
package com.taldabex.app.artisan;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	public static String KEY_USERNAME = "KEY_USERNAME";

	private static final String PACKAGE_NAME = Preferences.class.getPackage()
			.getName();

	private static Preferences mInstances = null;
	private static Context mContext = null;

	public static Preferences instances(Context context) {
		if (mInstances == null) {
			mInstances = new Preferences();
		}
		mContext = context;
		return mInstances;
	}

	private Preferences() {
	}

	public String getPreference(String key) {
		return mContext.getSharedPreferences(PACKAGE_NAME, 0).getString(key, "");
	}

	public void setPreferences(String key, String value) {
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(
				PACKAGE_NAME, 0);
		mSharedPreferences.edit().putString(key, value).commit();
	}

}
