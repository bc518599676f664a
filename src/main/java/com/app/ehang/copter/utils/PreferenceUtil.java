/*
 * Reads and writes keys in the private file "copter_preference". Each call gets the preferences
 * again through App's instance.
 */
package com.app.ehang.copter.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.ehang.copter.app.App;

/**
 * The app's one preferences file. A missing int reads as 0, a missing string as null.
 */
public class PreferenceUtil {

	private static final String PREFERENCE_NAME = "copter_preference";

	private static SharedPreferences getPreferences() {
		return App.getInstance().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		// commit writes synchronously on the calling thread, so each put blocks until it is
		// stored. Its boolean result is ignored.
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static String getString(String key) {
		return getPreferences().getString(key, null);
	}

	public static void putString(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public static int getInt(String key) {
		return getPreferences().getInt(key, 0);
	}

	public static void putInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}
}
