/*
 * Robolectric tests of IpcAdapter's device cells. The launcher grid shows names, status badges and
 * snapshots fetched from the local picture server. Alarm badges and the alert wizard follow device
 * fields and the app's alert-time maps. One test builds the adapter by hand with its private style
 * flag turned off to check the other cell style.
 */
package com.fenletro.cloud;

import static com.fenletro.cloud.CloudFixture.shown;
import static com.fenletro.cloud.CloudFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.fenletro.cloud.adapter.IpcAdapter;
import com.fenletro.cloud.bean.McldAlarmMsg;
import com.fenletro.cloud.bean.mcld.mcld_dev;
import com.fenletro.util.MResource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceGridTest {
	@Rule
	public final CloudFixture cloud = new CloudFixture();
	private GridView grid;

	/**
	 * Every device built here has firmware v3.1, so a different ver in a test can only come from a
	 * broadcast.
	 */
	static mcld_dev dev(String sn, String name, String type, String status) {
		mcld_dev dev = new mcld_dev();
		dev.sn = sn;
		dev.name = name;
		dev.type = type;
		dev.status = status;
		dev.ver = "v3.1";
		return dev;
	}

	/**
	 * Devices go into the app's shared list before launch, because the launcher builds its adapter
	 * on that list.
	 */
	private void launch(mcld_dev... devs) {
		for (mcld_dev dev : devs) {
			cloud.app.mdevslist.add(dev);
		}
		grid = CloudFixture.launch();
	}

	/**
	 * notifyDataSetChanged followed by idling the looper makes the grid rebind every cell from the
	 * current data.
	 */
	private void rebind() {
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void cellsShowNamesStatusBadgesAndOneSnapshotPerOnlineDevice() throws Exception {
		// Pictures exist for cam1, cam2 and box1; cam3 has none.
		cloud.picture("cam1", 64, 36, 0x3366CC);
		cloud.picture("cam2", 64, 36, 0x3366CC);
		cloud.picture("box1", 64, 36, 0xCC6633);
		// cam2 has an empty name, so its cell shows the serial; cam3's InvalidAuth status gets its
		// own badge.
		launch(dev("cam1", "Hall", "ipc", "online"), dev("cam2", "", "ipc", "offline"),
				dev("cam3", "Lab", "ipc", "InvalidAuth"), dev("box1", "Box", "box", "online"));
		// Waits until both online cells show a drawable that does not come from a resource, that
		// is, a fetched picture.
		assertTrue(CloudFixture.await(() -> shown(view(grid, "cam1", "imageview_snap")) <= 0
				&& shown(view(grid, "box1", "imageview_snap")) <= 0));
		assertEquals("Hall", ((TextView) view(grid, "cam1", "textview_info")).getText().toString());
		assertEquals("cam2", ((TextView) view(grid, "cam2", "textview_info")).getText().toString());
		// An online device hides the status badge, and an offline one shows vimtag_offline.
		assertEquals(View.GONE, view(grid, "cam1", "imageview_status_vt").getVisibility());
		assertEquals(View.VISIBLE, view(grid, "cam2", "imageview_status_vt").getVisibility());
		assertEquals(MResource.getDrawableIdByName(cloud.app, "vimtag_offline"), shown(view(grid, "cam2", "imageview_status_vt")));
		assertEquals(MResource.getDrawableIdByName(cloud.app, "key_not_valid"), shown(view(grid, "cam3", "imageview_status_vt")));
		// Offline cam2 keeps the placeholder background and writes no cache file, even though the
		// server has its picture.
		assertEquals(MResource.getDrawableIdByName(cloud.app, "vt_cell_bg"), shown(view(grid, "cam2", "imageview_snap")));
		assertFalse(cloud.cached("cam2").exists());

		// With cam1's cache deleted, two rebinds with a pause between leave the file missing, so a
		// rebind does not fetch the picture again.
		cloud.cached("cam1").delete();
		rebind();
		Thread.sleep(300);
		rebind();
		assertFalse(cloud.cached("cam1").exists());
	}

	@Test
	public void alarmBadgesAndAlertWizard() {
		// Both devices are online; only sos has hasAlert set.
		mcld_dev door = dev("cam1", "Door", "ipc", "online");
		door.alertType = "door";
		mcld_dev sos = dev("cam2", "Sos", "ipc", "online");
		sos.alertType = "sos";
		sos.hasAlert = true;
		launch(door, sos);
		// alarm2 marks the door alert and alarm3 the SOS; after binding, door's alertType is null,
		// so binding uses it up.
		assertEquals(View.VISIBLE, view(grid, "cam1", "alarm2").getVisibility());
		assertEquals(View.VISIBLE, view(grid, "cam2", "alarm3").getVisibility());
		assertNull(door.alertType);
		// hasAlert shows the wizard, while a device with neither it nor a recorded alert time
		// keeps it invisible.
		assertEquals(View.INVISIBLE, view(grid, "cam1", "alert_wizard").getVisibility());
		assertEquals(View.VISIBLE, view(grid, "cam2", "alert_wizard").getVisibility());

		// An alert time with no watched time shows the wizard; once the watched time equals it,
		// the wizard hides and the alert time is reset to 0.
		cloud.app.mDevLastAlertTime.put("cam1", 1000L);
		rebind();
		assertEquals(View.VISIBLE, view(grid, "cam1", "alert_wizard").getVisibility());
		cloud.app.mDevHistoryLastWatchedTime.put("cam1", 1000L);
		rebind();
		assertEquals(View.INVISIBLE, view(grid, "cam1", "alert_wizard").getVisibility());
		assertEquals(0L, (long) cloud.app.mDevLastAlertTime.get("cam1"));

		// Replacing the first device with one that has no alerts clears alarm2 in that cell, while
		// cam2's alarm3 stays.
		cloud.app.mdevslist.set(0, dev("cam4", "Other", "ipc", "online"));
		rebind();
		assertEquals(View.INVISIBLE, view(grid, "cam4", "alarm2").getVisibility());
		assertEquals(View.VISIBLE, view(grid, "cam2", "alarm3").getVisibility());
	}

	@Test
	public void otherStylesShowDoorAndSosBadgesToo() throws Exception {
		mcld_dev door = dev("cam1", "Door", "ipc", "offline");
		door.alertType = "door";
		mcld_dev sos = dev("cam2", "Sos", "ipc", "offline");
		sos.alertType = "sos";
		grid = cloud.grid();
		// The adapter is built directly on a fixed list and a fresh message map, without the
		// launcher.
		IpcAdapter adapter = new IpcAdapter(cloud.app, Arrays.asList(door, sos),
				new HashMap<Integer, McldAlarmMsg>(), grid, null, cloud.app, new ArrayList<String>());
		// mStyleVimtag is private, so reflection switches the adapter to its other style before
		// the grid first binds.
		Field vimtag = IpcAdapter.class.getDeclaredField("mStyleVimtag");
		vimtag.setAccessible(true);
		vimtag.set(adapter, false);
		CloudFixture.show(grid, adapter);
		assertEquals(View.VISIBLE, view(grid, "cam1", "alarm2").getVisibility());
		assertEquals(View.VISIBLE, view(grid, "cam2", "alarm3").getVisibility());
		// In this style an offline device shows status_red in imageview_status.
		assertEquals(MResource.getDrawableIdByName(cloud.app, "status_red"), shown(view(grid, "cam1", "imageview_status")));
	}
}
