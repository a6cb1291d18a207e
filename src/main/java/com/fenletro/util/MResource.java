/*
 * Resolves resource ids from names at run time through Resources.getIdentifier. It has typed
 * shortcuts for layouts, views, strings, drawables, raw files and colours, plus a string lookup
 * with a fallback value.
 */
package com.fenletro.util;

import android.content.Context;

/**
 * Looks resource ids up by name in the app's own package, so shared code can find the resources
 * of whichever app it is built into. An unknown name gives 0.
 */
public class MResource {

	public static int getIdByName(Context context, String type, String name) {
		// The lookup uses text at run time, so a misspelled name still compiles and only yields 0
		// here.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutIdByName(Context context, String name) {
		return getIdByName(context, "layout", name);
	}

	public static int getViewIdByName(Context context, String name) {
		return getIdByName(context, "id", name);
	}

	public static int getStringIdByName(Context context, String name) {
		return getIdByName(context, "string", name);
	}

	public static int getDrawableIdByName(Context context, String name) {
		return getIdByName(context, "drawable", name);
	}

	public static int getRawIdByName(Context context, String name) {
		return getIdByName(context, "raw", name);
	}

	public static int getColorIdByName(Context context, String name) {
		return getIdByName(context, "color", name);
	}

	/**
	 * The string's text, or defaultValue when the app has no string of that name.
	 */
	public static String getStringValueByName(Context context, String name, String defaultValue) {
		int id = getStringIdByName(context, name);
		// 0 is never a valid resource id, so it marks a missing string instead of calling
		// getString with it.
		return id == 0 ? defaultValue : context.getString(id);
	}

	public static String getStringValueByName(Context context, String name) {
		// The one-argument form uses an empty default, so a missing name shows as empty text.
		return getStringValueByName(context, name, "");
	}
}
