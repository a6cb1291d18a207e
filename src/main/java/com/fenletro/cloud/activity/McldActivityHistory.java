package com.fenletro.cloud.activity;

import android.app.Activity;

/**
 * The history screen. Only its filter buttons' states are part of this code: the box
 * video adapters read them.
 */
public class McldActivityHistory extends Activity {
	/** The event filter is on: event icons show. */
	public static boolean mRadioBtnEventState = false;
	/** The picture filter is on: durations and video icons hide. */
	public static boolean mRadioBtnPicState = false;
}
