/*
 * Checks BoxVideoStickyGridAdapter, which refreshListView fills from segments, grouping them under
 * one header per day. Newer days are expected to get the higher header id: DAY_B items get 2 and
 * DAY_A items get 1. Within a day, the item with the latest start comes first. Alarm icons depend
 * on the static McldActivityHistory.mRadioBtnEventState, which is reset after each test.
 */
package com.fenletro.cloud.adapter;

import static com.fenletro.cloud.CloudFixture.view;
import static com.fenletro.cloud.adapter.BoxVideoAdapterTest.seg;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenletro.cloud.CloudFixture;
import com.fenletro.cloud.activity.McldActivityHistory;
import com.fenletro.cloud.bean.GridItem;
import com.fenletro.cloud.bean.mcld.mcld_cls_segs;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoxVideoStickyGridAdapterTest {
	/**
	 * Noon UTC falls on the same calendar date in every zone from UTC−12 to UTC+11.
	 */
	static final long DAY_A = 1704110400000L; // 2024-01-01 12:00 UTC
	static final long DAY_B = DAY_A + 86400000L;
	@Rule
	public final CloudFixture cloud = new CloudFixture();

	@After
	public void videoMode() {
		McldActivityHistory.mRadioBtnEventState = false;
	}

	private BoxVideoStickyGridAdapter show(GridView grid, mcld_cls_segs... segs) {
		BoxVideoStickyGridAdapter adapter = new BoxVideoStickyGridAdapter(grid.getContext(),
				new ArrayList<GridItem>(), null, grid, cloud.app, "box1", "ipc1");
		// The adapter starts from an empty GridItem list, and refreshListView builds the items
		// from the segments.
		adapter.refreshListView(new ArrayList<mcld_cls_segs>(Arrays.asList(segs)));
		CloudFixture.show(grid, adapter);
		return adapter;
	}

	@Test
	public void itemsAreGroupedPerDayNewestDayFirst() {
		GridView grid = cloud.grid();
		BoxVideoStickyGridAdapter adapter = show(grid, seg(1, DAY_A, DAY_A, 0), seg(2, DAY_B, DAY_B, 0),
				seg(3, DAY_A + 60000, DAY_A, 0));
		assertEquals(3, adapter.getCount());
		assertEquals(2, adapter.getHeaderId(0));
		assertEquals(1, adapter.getHeaderId(1));
		assertEquals(1, adapter.getHeaderId(2));
		assertEquals(2, ((GridItem) adapter.getItem(0)).getMcld_cls_segs().seg_id);
		// Segment 3 starts 60 s after segment 1 on the same day, so it comes first.
		assertEquals(3, ((GridItem) adapter.getItem(1)).getMcld_cls_segs().seg_id);
		assertEquals("2024-01-02", ((TextView) adapter.getHeaderView(0, null, grid)).getText().toString());
	}

	@Test
	public void alarmIconsFollowFlagsOnlyInEventMode() {
		mcld_cls_segs moveAndSos = seg(1, DAY_A, DAY_A, 0);
		// flags 8 and 32 are expected to light alarm1 and alarm3. Segment 2 uses the single flag
		// 16, which lights alarm2.
		moveAndSos.flags = Arrays.asList(8, 32);
		GridView grid = cloud.grid();
		show(grid, moveAndSos, seg(2, DAY_A, DAY_A, 16));
		// Outside event mode the flags show no icon.
		assertEquals(View.INVISIBLE, view(grid, "ipc1_p3_5_1", "alarm1").getVisibility());

		McldActivityHistory.mRadioBtnEventState = true;
		// A fresh grid makes the cells get built again with event mode on.
		grid = cloud.grid();
		show(grid, moveAndSos, seg(2, DAY_A, DAY_A, 16));
		assertEquals(View.VISIBLE, view(grid, "ipc1_p3_5_1", "alarm1").getVisibility());
		assertEquals(View.INVISIBLE, view(grid, "ipc1_p3_5_1", "alarm2").getVisibility());
		assertEquals(View.VISIBLE, view(grid, "ipc1_p3_5_1", "alarm3").getVisibility());
		assertEquals(View.VISIBLE, view(grid, "ipc1_p3_5_2", "alarm2").getVisibility());
		assertEquals(View.INVISIBLE, view(grid, "ipc1_p3_5_2", "alarm1").getVisibility());
	}
}
