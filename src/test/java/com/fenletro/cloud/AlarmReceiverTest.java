/*
 * Robolectric tests of the alarm path. Each test sends messages built by StartApp.msg through
 * StartApp.broadcast to the receiver the launcher registers. It then checks the device state in
 * McldApp, the grid's status badge, posted notifications and EventBus events. CloudFixture
 * provides the server setting and storage, and the setup seeds one online device, cam1.
 */
package com.fenletro.cloud;

import static com.fenletro.cloud.StartApp.broadcast;
import static com.fenletro.cloud.StartApp.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.bean.mcld.mcld_dev;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;
import org.simple.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmReceiverTest {
	@Rule
	public final CloudFixture cloud = new CloudFixture();
	private McldApp app;
	private ShadowNotificationManager notifications;
	private GridView grid;

	@Before
	public void launch() {
		app = cloud.app;
		// Added before launch so the grid's first layout already has a cam1 cell, which the badge
		// check finds by its tag.
		app.mdevslist.add(DeviceGridTest.dev("cam1", "Hall", "ipc", "online"));
		grid = CloudFixture.launch();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Returns the first notification's text and cancels all, so the next alert is again at index 0
	 * and an empty list means nothing was posted.
	 */
	private String postedText() {
		Notification n = notifications.getAllNotifications().get(0);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Prefixing "" turns a missing text into "null" instead of throwing.
		return "" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void infoUpdatesDeviceStateAndRefreshesTheGrid() {
		// One info message carries several fields; bp "85%" is stored as "85", pm25 as given, and
		// s.alert lands in dev.alert.
		broadcast(app, msg("cam1", "info", "info", 1, "status", "offline", "firmware_version", "v3.2",
				"s.alert", "start", "bp", "85%", "pm25", "31"));
		mcld_dev dev = app.mdevslist.get(0);
		assertEquals("offline", dev.status);
		assertEquals("v3.2", dev.ver);
		assertEquals("start", dev.alert);
		assertEquals("85", app.mBatteryPercent.get("cam1"));
		assertEquals("31", app.mPM25Map.get("cam1"));
		// An alert time is recorded even for this info message, yet the last check shows that no
		// notification is posted.
		assertTrue(app.mDevLastAlertTime.get("cam1") > 0);
		// The offline status makes the cell's status badge visible, which shows that the broadcast
		// refreshed the grid.
		View badge = CloudFixture.view(grid, "cam1", "imageview_status_vt");
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void alertsPostNotificationsThatOpenTheLauncher() {
		// Each alert type has its own text; accessory alerts add the accessory's nickname or
		// serial in parentheses.
		broadcast(app, msg("cam1", "alert", "motion_alert", 7));
		assertEquals("cam1: motion alert", postedText());
		broadcast(app, msg("cam1", "alert", "io_alert", 8));
		Notification posted = notifications.getAllNotifications().get(0);
		// Title and content intent are checked once; tapping the notification must open the
		// launcher activity.
		assertEquals("Fenletro Cloud", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(FragmentManageActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("cam1: IO alert", postedText());
		// A door alert with an event names the accessory by exnick, and an SOS alert names it by
		// its sn.
		broadcast(app, msg("cam1", "alert", "door", 9, "event", "open", "exnick", "Back door"));
		assertEquals("cam1: door alert(Back door)", postedText());
		// Id 0 still posts a notification.
		broadcast(app, msg("cam1", "alert", "sos", 0, "sn", "ex42"));
		assertEquals("cam1: SOS alert(ex42)", postedText());
		// Alerts are kept in messageMap by id, which is what lets the next test drop repeats.
		assertTrue(app.messageMap.containsKey(7) && app.messageMap.containsKey(9));
	}

	@Test
	public void noNotificationForAKnownIdAnUnknownSnOrADoorWithoutEvent() {
		// The first motion alert is posted and drained so the following broadcasts start from an
		// empty list.
		broadcast(app, msg("cam1", "alert", "motion_alert", 7));
		postedText();
		// A repeated id 7, a door alert without an event and an unknown serial each post nothing,
		// and the unknown serial is not stored either.
		broadcast(app, msg("cam1", "alert", "motion_alert", 7));
		broadcast(app, msg("cam1", "alert", "door", 12));
		broadcast(app, msg("nobody", "alert", "motion_alert", 10));
		assertTrue(notifications.getAllNotifications().isEmpty());
		assertTrue(!app.messageMap.containsKey(10));

		// Two messages in one broadcast are handled one by one: the unknown serial is skipped, and
		// cam1's alert still posts.
		broadcast(app, msg("nobody", "alert", "motion_alert", 10), msg("cam1", "alert", "motion_alert", 11));
		assertEquals("cam1: motion alert", postedText());
	}

	@Test
	public void exdevAddExitPostsTheCancelEvent() {
		final List<SubEvent> events = new ArrayList<SubEvent>();
		// The subscriber's method is named after the event text; it is unregistered in finally so
		// later tests are not affected.
		Object subscriber = new Object() {
			@SuppressWarnings("unused")
			public void ExdevAddCancle(SubEvent event) {
				events.add(event);
			}
		};
		EventBus.getDefault().register(subscriber);
		try {
			// Only the add message that has exit set posts ExdevAddCancle; the one with an sn
			// posts nothing to this subscriber.
			broadcast(app, msg("cam1", "exdev", "add", 13, "exit", "1"));
			broadcast(app, msg("cam1", "exdev", "add", 14, "sn", "ex1"));
		} finally {
			EventBus.getDefault().unregister(subscriber);
		}
		assertEquals(1, events.size());
		assertEquals("ExdevAddCancle", events.get(0).msg);
	}
}
