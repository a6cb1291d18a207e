/*
 * Runs the whole app once against the fixture and prints what a user would see instead of
 * asserting. start serves pictures for cam1 and box1, adds three devices to McldApp.mdevslist,
 * launches, and waits for the two snapshots. It then sends an info broadcast and an alert
 * broadcast, printing the grid after the first and the posted notification after the second.
 * Finally it draws the window into target/screen.png.
 */
package com.fenletro.cloud;

import static com.fenletro.cloud.DeviceGridTest.dev;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.bean.McldAlarmMsg;
import com.fenletro.util.MResource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Starts the app in Robolectric, its host here: mvn -q test -Dtest=StartApp. Does only the host's
 * and the outside world's part: the cloud server stand-in with its pictures, the device list that
 * the cloud would send, and two alarm broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Rule
	public final CloudFixture cloud = new CloudFixture();

	@Test
	public void start() throws Exception {
		cloud.picture("cam1", 320, 180, 0x3070C0);
		cloud.picture("box1", 320, 180, 0xC08030);
		McldApp app = cloud.app;
		// The devices are added before launch; no picture is served for cam2, which has an empty
		// name and is offline.
		app.mdevslist.add(dev("cam1", "Front door", "ipc", "online"));
		app.mdevslist.add(dev("cam2", "", "ipc", "offline"));
		app.mdevslist.add(dev("box1", "Garage box", "box", "online"));

		GridView grid = CloudFixture.launch();
		// The result of await is not asserted. If the snapshots never arrive, the print below just
		// reports them as not set.
		CloudFixture.await(() -> snapshotSet(grid, "cam1") && snapshotSet(grid, "box1"));
		print("Device grid, snapshots fetched through the cloud server stand-in:", grid);

		broadcast(app, msg("cam1", "info", "info", 1, "status", "offline"));
		print("After an info broadcast (cam1 offline):", grid);

		broadcast(app, msg("box1", "alert", "motion_alert", 2, "event", "move"));
		// get(0) is the first notification the shadow recorded, and it throws
		// IndexOutOfBoundsException if none was posted.
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		System.out.println("After an alert broadcast (box1 motion_alert), the notification: "
				+ posted.extras.getString(Notification.EXTRA_TITLE) + " | "
				+ posted.extras.getCharSequence(Notification.EXTRA_TEXT));

		View window = ((Activity) grid.getContext()).getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException for a zero width or height, so the window
		// must already be laid out here.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory, which is the module folder when Maven
		// runs the test.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen: target/screen.png");
	}

	/**
	 * fields come as key, value pairs, so "status", "offline" maps status to offline. An odd count
	 * throws ArrayIndexOutOfBoundsException at the last key.
	 */
	static McldAlarmMsg msg(String sn, String type, String code, int id, String... fields) {
		McldAlarmMsg msg = new McldAlarmMsg();
		msg.setSn(sn);
		msg.setType(type);
		msg.setCode(code);
		msg.setMsg_id(id);
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			map.put(fields[i], fields[i + 1]);
		}
		msg.setHashMap(map);
		return msg;
	}

	static void broadcast(Context context, McldAlarmMsg... msgs) {
		// The list goes in as a Serializable extra under "bundle". Idling the main looper
		// afterwards runs the registered receivers before the caller prints.
		ArrayList<McldAlarmMsg> list = new ArrayList<McldAlarmMsg>(java.util.Arrays.asList(msgs));
		context.sendBroadcast(new Intent(FragmentManageActivity.ACTION_ALARM).putExtra("bundle", list));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static boolean snapshotSet(GridView grid, String sn) {
		ImageView snap = (ImageView) grid.findViewWithTag(sn);
		// shown gives the resource id of the view's drawable, as the adapter tests compare it with
		// drawable ids. A value of 0 or less means the picture no longer comes from a resource, as
		// with a fetched snapshot. A missing cell counts as not set.
		return snap != null && CloudFixture.shown(snap) <= 0;
	}

	private static void print(String title, GridView grid) {
		System.out.println(title);
		Context c = grid.getContext();
		// Only cells the GridView has laid out are its children, so devices off screen are not
		// printed.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			ImageView snap = (ImageView) cell.findViewById(MResource.getViewIdByName(c, "imageview_snap"));
			TextView text = (TextView) cell.findViewById(MResource.getViewIdByName(c, "textview_info"));
			View badge = cell.findViewById(MResource.getViewIdByName(c, "imageview_status_vt"));
			System.out.println("  " + text.getText() + ": status badge "
					+ (badge.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", snapshot "
					+ (snapshotSet(grid, (String) snap.getTag()) ? "set" : "not set"));
		}
	}
}
