/*
 * Launcher screen: a two-column grid over the app's shared device list, plus an alarm receiver
 * registered for ACTION_ALARM. It also subscribes to EventBus, through which the receiver asks for
 * a grid refresh. Both registrations made in onCreate are undone in onDestroy.
 */
package com.fenletro.cloud.activity;

import android.app.Activity;
import android.app.Notification;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.GridView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.adapter.IpcAdapter;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.broadcast.McldReceiver;
import com.fenletro.cloud.mcld_agent;

import java.util.ArrayList;
import java.util.HashMap;

import org.simple.eventbus.EventBus;

/**
 * The launcher: the device grid, kept up to date by the alarm broadcasts that its McldReceiver
 * takes in.
 */
public class FragmentManageActivity extends Activity {
	/** The broadcast that carries alarm and status messages, a List of McldAlarmMsg as "bundle". */
	public static final String ACTION_ALARM = "com.fenletro.cloud.action.ALARM";
	/** The agent for operating a device on the local network. */
	public static mcld_agent mAgent;

	private McldApp mApp;
	private IpcAdapter mIpcAdapter;
	private McldReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (McldApp) getApplication();
		// Each creation replaces the static agent, so code reading FragmentManageActivity.mAgent
		// sees the newest activity's agent.
		mAgent = new mcld_agent(mApp);

		GridView gridView = new GridView(this);
		gridView.setNumColumns(2);
		// The adapter gets the application's own list and message map; the receiver tests show
		// changes made by broadcasts reaching the grid.
		mIpcAdapter = new IpcAdapter(this, mApp.mdevslist, mApp.messageMap, gridView,
				getResources().getDisplayMetrics(), mApp, new ArrayList<String>());
		gridView.setAdapter(mIpcAdapter);
		setContentView(gridView);

		// The receiver works on the same messageMap as the adapter, so an alarm it records is
		// visible to the grid.
		mReceiver = new McldReceiver(mApp.messageMap, new Notification(),
				new HashMap<String, String>(), mApp);
		registerReceiver(mReceiver, new IntentFilter(ACTION_ALARM));
		// Registration lets the receiver's list-change events reach onRefreshDevList until
		// onDestroy unregisters.
		EventBus.getDefault().register(this);
	}

	/** McldReceiver's "onRefreshDevList" event: the device list changed. */
	public void onRefreshDevList(SubEvent event) {
		// Passes the shared list again so the adapter rebinds with the changes the receiver has
		// made.
		mIpcAdapter.refresh(mApp.mdevslist);
	}

	@Override
	protected void onDestroy() {
		// Both are undone before super.onDestroy so no broadcast or event reaches a torn-down
		// activity; a receiver left registered would leak the activity.
		EventBus.getDefault().unregister(this);
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
