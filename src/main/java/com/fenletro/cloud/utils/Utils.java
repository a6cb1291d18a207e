/*
 * Formats times of day and durations as HH:mm:ss text.
 */
package com.fenletro.cloud.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {

	/**
	 * "HH:mm:ss" of a time in milliseconds, shifted by timezone hours.
	 */
	public static String formatTime(long time, int timezone) {
		// The formatter uses the device's default time zone, and the shift is added on top; a
		// timezone of 2 adds 7,200,000 ms.
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(time + timezone * 60L * 60 * 1000);
	}

	/**
	 * "HH:mm:ss" of a time in seconds, shifted by timezone hours.
	 */
	public static String formatTime(int time, int timezone) {
		// Widening to long before multiplying keeps large second counts from overflowing int.
		return formatTime(time * 1000L, timezone);
	}

	/**
	 * A duration in milliseconds as "HH:mm:ss".
	 */
	public static String getTimeLength(long length) {
		return getTimeLength((int) (length / 1000));
	}

	/**
	 * A duration in seconds as "HH:mm:ss".
	 */
	public static String getTimeLength(int length) {
		// For example, 3725 gives 01:02:05; hours do not wrap, so 90000 gives 25:00:00.
		return String.format(Locale.US, "%02d:%02d:%02d", length / 3600, length / 60 % 60, length % 60);
	}
}
