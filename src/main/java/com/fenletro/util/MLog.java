/*
 * Thin wrapper over android.util.Log at the error, info and verbose levels with a fixed default
 * tag; only e takes an explicit tag.
 */
package com.fenletro.util;

import android.util.Log;

/**
 * The app's log, written through android.util.Log under one tag unless a tag is given.
 */
public class MLog {
	private static final String TAG = "mcld";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}
}
