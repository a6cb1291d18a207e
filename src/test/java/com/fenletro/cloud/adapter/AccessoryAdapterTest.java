/*
 * Builds AccessoryAdapter from four scenes that share the same two exdevs and differ only in one
 * flag, then checks its rows. There is a row per exdev plus a closing Add accessory row, and each
 * exdev row holds an inner ListView of scene rows. The helpers read a row's text and, through
 * Robolectric's shadow, the resource id its background was created from. The last part checks that
 * views are reset when the adapter reuses them.
 */
package com.fenletro.cloud.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletro.cloud.bean.mcld.mcld_scene;
import com.fenletro.cloud.bean.mcld.mcld_scene_exdev;
import com.fenletro.util.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessoryAdapterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static mcld_scene scene(int sosFlag) {
		mcld_scene scene = new mcld_scene();
		scene.scene_exdevs = new ArrayList<mcld_scene_exdev>();
		// Type 5 has an empty name and type 6 is named Front; only the type 5 exdev's flag varies
		// between scenes.
		scene.scene_exdevs.add(exdev(5, "ex1", "", sosFlag));
		scene.scene_exdevs.add(exdev(6, "ex2", "Front", 0));
		return scene;
	}

	private static mcld_scene_exdev exdev(int type, String id, String name, int flag) {
		mcld_scene_exdev exdev = new mcld_scene_exdev();
		exdev.type = type;
		exdev.id = id;
		exdev.name = name;
		exdev.flag = flag;
		return exdev;
	}

	private String text(View row, String id) {
		return ((TextView) row.findViewById(MResource.getViewIdByName(context, id))).getText().toString();
	}

	/**
	 * getCreatedFromResId gives the drawable resource the background was loaded from, so icons
	 * compare as resource ids.
	 */
	private int background(View row, String id) {
		return shadowOf(row.findViewById(MResource.getViewIdByName(context, id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void rowsPerExdevWithSceneIconsFromFlagBits() {
		List<mcld_scene> scenes = new ArrayList<mcld_scene>();
		// The flags 0, 5, 0 and 7 go to the type 5 exdev of scenes 0 to 3, in that order.
		for (int flag : new int[] { 0, 5, 0, 7 }) {
			scenes.add(scene(flag));
		}
		AccessoryAdapter adapter = new AccessoryAdapter(scenes, context);
		// There are three rows: the two exdevs, not one set per scene, and the Add accessory row.
		assertEquals(3, adapter.getCount());

		View sos = adapter.getView(0, null, null);
		// Type 5 shows the fixed name Emergency button. With an empty name, the nick falls back to
		// the id ex1.
		assertEquals("Emergency button", text(sos, "devicename"));
		assertEquals("ex1", text(sos, "devicenick"));
		assertEquals("Front", text(adapter.getView(1, null, null), "devicenick"));
		View add = adapter.getView(2, null, null);
		assertEquals("Add accessory", text(add, "devicename"));
		// The Add accessory row hides the inner list.
		assertEquals(View.GONE, add.findViewById(MResource.getViewIdByName(context, "listview")).getVisibility());

		ListView sceneRows = (ListView) sos.findViewById(MResource.getViewIdByName(context, "listview"));
		View quiet = sceneRows.getAdapter().getView(0, null, sceneRows);
		assertEquals("Quiet:", text(quiet, "scene"));
		assertEquals(MResource.getDrawableIdByName(context, "scene_alert_flag"), background(quiet, "view1"));
		assertEquals(MResource.getDrawableIdByName(context, "scene_photograph_flag"), background(quiet, "view2"));
		assertEquals(View.GONE, quiet.findViewById(MResource.getViewIdByName(context, "view3")).getVisibility());
		View active = sceneRows.getAdapter().getView(2, null, sceneRows);
		assertEquals("Active:", text(active, "scene"));
		assertEquals(MResource.getDrawableIdByName(context, "scene_videotape_flag"), background(active, "view2"));
		// Passing the Active: row as convertView checks that a reused scene row still gets view1
		// hidden.
		View out = sceneRows.getAdapter().getView(1, active, sceneRows);
		assertEquals(View.GONE, out.findViewById(MResource.getViewIdByName(context, "view1")).getVisibility());

		// Reusing the Add accessory row for row 0 must bring back the list and the nick and leave
		// devicename with a top margin of 0.
		View reused = adapter.getView(0, add, null);
		assertEquals(View.VISIBLE, reused.findViewById(MResource.getViewIdByName(context, "listview")).getVisibility());
		assertEquals(View.VISIBLE, reused.findViewById(MResource.getViewIdByName(context, "devicenick")).getVisibility());
		assertEquals(0, ((ViewGroup.MarginLayoutParams) reused.findViewById(
				MResource.getViewIdByName(context, "devicename")).getLayoutParams()).topMargin);
	}
}
