/*
 * Application object holding the state that the device grid, the alarm receiver and other screens
 * share. This state is the device list, the alarm records keyed by message id, the per-serial
 * device maps and the cloud agent built in onCreate. getParam reads a saved setting through
 * SharedPrefsUtils and falls back to DEFAULT_PARAMS.
 */
package com.fenletro.cloud;

import android.app.Application;

import com.fenletro.cloud.bean.McldAlarmMsg;
import com.fenletro.cloud.bean.mcld.mcld_dev;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: the device list, the alarm and device-state maps that the screens and the
 * alarm receiver share, the settings, and the cloud agent.
 */
public class McldApp extends Application {
	/** Folder of the picture cache, one level below the storage root. */
	public String CACHE_PATH = "mcld_pic_cache";
	/**
	 * Stays null until onCreate runs; FragmentManageActivity builds its own separate agent instead
	 * of reusing this one.
	 */
	public mcld_agent mAgent;
	/** Hours added to times shown in the history grids. */
	public int timezone = 0;
	public List<mcld_dev> mdevslist = new ArrayList<mcld_dev>();
	/**
	 * Alarm records keyed by msg_id; FragmentManageActivity hands this same map to both the grid
	 * adapter and the receiver.
	 */
	public HashMap<Integer, McldAlarmMsg> messageMap = new HashMap<Integer, McldAlarmMsg>();
	/**
	 * Keyed by device serial, like the maps below; the receiver tests expect a "bp" of "85%" to be
	 * stored here as "85".
	 */
	public HashMap<String, String> mBatteryPercent = new HashMap<String, String>();
	public HashMap<String, String> mIsUbxCam = new HashMap<String, String>();
	public HashMap<String, String> mPM25Map = new HashMap<String, String>();
	public HashMap<String, String> mPurifymode = new HashMap<String, String>();
	public HashMap<String, String> mWindSpeed = new HashMap<String, String>();
	/**
	 * Millisecond times per serial; the grid shows its alert wizard for a recorded alert time
	 * until the watched time equals it, then resets the alert time to 0.
	 */
	public HashMap<String, Long> mDevLastAlertTime = new HashMap<String, Long>();
	public HashMap<String, Long> mDevHistoryLastWatchedTime = new HashMap<String, Long>();

	/** What a fresh install takes for the settings that the alarm notification reads. */
	private static final Map<String, Object> DEFAULT_PARAMS = new HashMap<String, Object>();
	static {
		DEFAULT_PARAMS.put("notifycation_sound", Boolean.TRUE);
		DEFAULT_PARAMS.put("notifycation_vibrate", Boolean.TRUE);
		DEFAULT_PARAMS.put("ringtone", "1");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAgent = new mcld_agent(this);
	}

	/**
	 * The saved setting, or its default when it was never saved.
	 */
	public Object getParam(String key) {
		Object value = SharedPrefsUtils.getParam(this, key);
		// Any saved value, even false, wins over the default; only a key that was never saved
		// falls back, and a key with no default gives null.
		return value != null ? value : DEFAULT_PARAMS.get(key);
	}
}
