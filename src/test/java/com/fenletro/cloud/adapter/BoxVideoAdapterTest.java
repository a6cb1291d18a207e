/*
 * Checks BoxVideoAdapter cells for segments of ipc1 on box1: the start and length texts,
 * thumbnails landing in the right cells, and picture mode. Cells are tagged with the ipc sn,
 * "_p3_", the cluster_id and the seg_id, for example ipc1_p3_5_2 for seg_id 2. The static
 * McldActivityBoxVideo.mRadioBtnPicState switches the mode. The After method puts it back so a
 * later test in the same JVM sees video mode.
 */
package com.fenletro.cloud.adapter;

import static com.fenletro.cloud.CloudFixture.shown;
import static com.fenletro.cloud.CloudFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletro.cloud.CloudFixture;
import com.fenletro.cloud.activity.McldActivityBoxVideo;
import com.fenletro.cloud.bean.mcld.mcld_cls_segs;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoxVideoAdapterTest {
	@Rule
	public final CloudFixture cloud = new CloudFixture();

	/**
	 * This is package-visible so BoxVideoStickyGridAdapterTest builds its segments the same way,
	 * always in cluster 5.
	 */
	static mcld_cls_segs seg(int segId, long start, long end, int flag) {
		mcld_cls_segs seg = new mcld_cls_segs();
		seg.cluster_id = 5;
		seg.seg_id = segId;
		seg.start_time = start;
		seg.end_time = end;
		seg.flag = flag;
		return seg;
	}

	private GridView show(List<mcld_cls_segs> segs) {
		GridView grid = cloud.grid();
		CloudFixture.show(grid, new BoxVideoAdapter(grid.getContext(), segs, null, grid, cloud.app, "box1", "ipc1"));
		return grid;
	}

	@After
	public void videoMode() {
		McldActivityBoxVideo.mRadioBtnPicState = false;
	}

	@Test
	public void cellsShowStartAndLengthAndEachThumbnailInItsOwnCell() throws Exception {
		cloud.picture("ipc1_p3_5_1", 48, 32, 0x802020);
		cloud.picture("ipc1_p3_5_2", 96, 64, 0x202080);
		long start = 1700000000000L;
		GridView grid = show(new ArrayList<mcld_cls_segs>(Arrays.asList(seg(1, start, start + 65000, 0),
				seg(2, start + 3723000, start, 0))));
		// The start shows as HH:mm:ss in the default time zone, so the expected text is formatted
		// the same way.
		assertEquals(new SimpleDateFormat("HH:mm:ss").format(start),
				((TextView) view(grid, "ipc1_p3_5_1", "video_date")).getText().toString());
		// 65000 ms is 65 s, shown as 00:01:05.
		assertEquals("00:01:05", ((TextView) view(grid, "ipc1_p3_5_1", "video_time")).getText().toString());
		// The second segment ends 3723000 ms before it starts and still shows 01:02:03, which is
		// 3723 s.
		assertEquals("01:02:03", ((TextView) view(grid, "ipc1_p3_5_2", "video_time")).getText().toString());

		assertTrue(CloudFixture.await(() -> shown(grid.findViewWithTag("ipc1_p3_5_1")) <= 0
				&& shown(grid.findViewWithTag("ipc1_p3_5_2")) <= 0));
		// The two pictures differ in width, 48 and 96, which proves each cell got its own picture
		// and not the other's.
		assertEquals(48, width(grid, "ipc1_p3_5_1"));
		assertEquals(96, width(grid, "ipc1_p3_5_2"));
	}

	private static int width(GridView grid, String tag) {
		return ((BitmapDrawable) ((ImageView) grid.findViewWithTag(tag)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void pictureModeHidesLengthAndVideoIcon() {
		McldActivityBoxVideo.mRadioBtnPicState = true;
		GridView grid = show(new ArrayList<mcld_cls_segs>(Arrays.asList(seg(1, 0, 65000, 0))));
		// These are INVISIBLE rather than GONE, so the cell keeps its layout.
		assertEquals(View.INVISIBLE, view(grid, "ipc1_p3_5_1", "video_time").getVisibility());
		assertEquals(View.INVISIBLE, view(grid, "ipc1_p3_5_1", "imageview_video").getVisibility());
	}
}
