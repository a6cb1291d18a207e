/*
 * Checks HistoryStickyGridAdapter on alarm messages of cam1: grouping by day, the new mark, the
 * video length text and the tap listener. msg derives each message's image, thumbnail and video
 * tokens from its id, so cells are found by thumbnail tag, such as thumb2. refreshListView takes
 * the messages and a count, while refresh replaces the items with a new list.
 */
package com.fenletro.cloud.adapter;

import static com.fenletro.cloud.CloudFixture.view;
import static com.fenletro.cloud.adapter.BoxVideoStickyGridAdapterTest.DAY_A;
import static com.fenletro.cloud.adapter.BoxVideoStickyGridAdapterTest.DAY_B;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.fenletro.cloud.CloudFixture;
import com.fenletro.cloud.bean.GridItemOld;
import com.fenletro.cloud.bean.mcld.mcld_msg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryStickyGridAdapterTest {
	@Rule
	public final CloudFixture cloud = new CloudFixture();

	private static mcld_msg msg(int id, long millis, String type, String length) {
		mcld_msg msg = new mcld_msg();
		msg.msg_id = id;
		// date holds seconds, so the milliseconds are divided by 1000.
		msg.date = (int) (millis / 1000);
		msg.sn = "cam1";
		msg.type = type;
		msg.fields = new HashMap<String, Object>();
		msg.fields.put("img_token", "img" + id);
		msg.fields.put("img_thumb_token", "thumb" + id);
		msg.fields.put("video_token", "video" + id);
		msg.fields.put("video_length", length);
		return msg;
	}

	@Test
	public void groupsByDayMarksUnreadAndHandsTapsOn() {
		GridView grid = cloud.grid();
		HistoryStickyGridAdapter adapter = new HistoryStickyGridAdapter(grid.getContext(),
				new ArrayList<GridItemOld>(), null, grid, cloud.app, "0");
		List<String> taps = new ArrayList<String>();
		adapter.setOnGridItemClickListener((position, image, thumb, type, token, length, date) ->
				taps.add(position + " " + image + " " + thumb + " " + type + " " + token + " " + length));
		// With a count of 2, the two newest messages, 2 and 3, are expected to carry the new mark,
		// and message 1 is not.
		adapter.refreshListView(Arrays.asList(msg(1, DAY_A, "snapshot", ""), msg(2, DAY_B, "record", "75"),
				msg(3, DAY_B + 1000, "snapshot", "")), 2);
		CloudFixture.show(grid, adapter);

		assertEquals(2, adapter.getHeaderId(0));
		assertEquals(2, adapter.getHeaderId(1));
		assertEquals(1, adapter.getHeaderId(2));
		assertEquals("2024-01-02", ((TextView) adapter.getHeaderView(0, null, grid)).getText().toString());
		assertEquals(View.VISIBLE, view(grid, "thumb2", "imageview_new").getVisibility());
		assertEquals(View.VISIBLE, view(grid, "thumb3", "imageview_new").getVisibility());
		assertEquals(View.GONE, view(grid, "thumb1", "imageview_new").getVisibility());
		// The length "75" is read as seconds, which is 1 min 15 s.
		assertEquals("00:01:15", ((TextView) view(grid, "thumb2", "video_time")).getText().toString());
		assertEquals(View.VISIBLE, view(grid, "thumb2", "imageview_video").getVisibility());
		// An empty length gives empty text.
		assertEquals("", ((TextView) view(grid, "thumb3", "video_time")).getText().toString());

		// The tap hands the position, tokens, type and length to the listener. It also clears the
		// new mark of that message only, as the rebuilt cells show.
		grid.findViewWithTag("thumb2").performClick();
		assertEquals(Arrays.asList("0 img2 thumb2 record video2 75"), taps);
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		CloudFixture.show(grid, adapter);
		assertEquals(View.GONE, view(grid, "thumb2", "imageview_new").getVisibility());
		assertEquals(View.VISIBLE, view(grid, "thumb3", "imageview_new").getVisibility());

		// refresh drops the earlier items, leaving one. A null video_length reaches the listener
		// as null, which the concatenation prints as "null".
		adapter.refresh(Arrays.asList(msg(4, DAY_A, "record", null)));
		assertEquals(1, adapter.getCount());
		assertEquals(4, ((GridItemOld) adapter.getItem(0)).getMcld_msg().msg_id);
		CloudFixture.show(grid, adapter);
		grid.findViewWithTag("thumb4").performClick();
		assertEquals("0 img4 thumb4 record video4 null", taps.get(1));
	}
}
