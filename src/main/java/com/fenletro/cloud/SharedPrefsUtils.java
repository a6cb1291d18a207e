/*
 * Reads one setting, of any stored type, from the app's default preferences.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's saved settings, kept in its default SharedPreferences. "server" holds the cloud
 * server's address ("host:port", "http://host:port" or "https://host").
 */
public class SharedPrefsUtils {

	/**
	 * The saved setting as an Object, or null when it was never saved.
	 */
	public static Object getParam(Context context, String key) {
		// getAll holds values of every type, so the caller casts the result; a missing key gives
		// null.
		return PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
	}
}
