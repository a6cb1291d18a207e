/*
 * Shows BoxInfoAdapter's camera cells for box1 in a fixture grid and follows their thumbnails;
 * only the first camera has a picture on the server. Each cell is found by its tag, which is the
 * camera sn followed by the rest of TOKEN. shown gives the drawable's resource id, which drops to
 * 0 or less once a fetched picture is in place. requested is handed to the adapter so the test can
 * count the fetches it starts.
 */
package com.fenletro.cloud.adapter;

import static com.fenletro.cloud.CloudFixture.shown;
import static com.fenletro.cloud.CloudFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.fenletro.cloud.CloudFixture;
import com.fenletro.cloud.bean.mcld.mcld_cls_ipcs;
import com.fenletro.util.MResource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoxInfoAdapterTest {
	private static final String TOKEN = "c1_p3_2147483647_2147483647";
	@Rule
	public final CloudFixture cloud = new CloudFixture();

	private static mcld_cls_ipcs cam(String sn, int online) {
		mcld_cls_ipcs cam = new mcld_cls_ipcs();
		cam.sn = sn;
		cam.online = online;
		return cam;
	}

	@Test
	public void cellsShowCamerasAndTheirThumbnailsArriveInPlace() throws Exception {
		cloud.picture(TOKEN, 64, 36, 0x308030);
		mcld_cls_ipcs[] cams = { cam("c1", 1), cam("c2", 0) };
		List<String> requested = new ArrayList<String>();
		GridView grid = cloud.grid();
		BoxInfoAdapter adapter = new BoxInfoAdapter(grid.getContext(), cams, cloud.app, "box1", grid, false, requested);
		CloudFixture.show(grid, adapter);
		assertEquals("c2", ((TextView) view(grid, "c2_p3_2147483647_2147483647", "textview_infolux")).getText().toString());
		// online 1 shows status_green and online 0 shows status_red.
		assertEquals(MResource.getDrawableIdByName(cloud.app, "status_green"), shown(view(grid, TOKEN, "imageview_statuslux")));
		assertEquals(MResource.getDrawableIdByName(cloud.app, "status_red"),
				shown(view(grid, "c2_p3_2147483647_2147483647", "imageview_statuslux")));
		assertTrue(CloudFixture.await(() -> shown(grid.findViewWithTag(TOKEN)) <= 0));
		// The offline c2 is requested as well, so both cameras count.
		assertEquals(2, requested.size());

		// Rebinding the same cells must not fetch again, so the count stays at 2.
		adapter.notifyDataSetChanged();
		CloudFixture.await(() -> true);
		assertEquals(2, requested.size());
		// With the cache file gone, refreshBoxinfo has to fetch again and rewrite it.
		cloud.cached(TOKEN).delete();
		adapter.refreshBoxinfo(cams);
		assertTrue(CloudFixture.await(() -> cloud.cached(TOKEN).exists()));
	}

	@Test
	public void cachedThumbnailShowsAtOnce() throws Exception {
		cloud.picture(TOKEN, 64, 36, 0x308030);
		GridView first = cloud.grid();
		CloudFixture.show(first, new BoxInfoAdapter(first.getContext(), new mcld_cls_ipcs[] { cam("c1", 1) },
				cloud.app, "box1", first, false, new ArrayList<String>()));
		assertTrue(CloudFixture.await(() -> cloud.cached(TOKEN).exists()));
		// The second grid must show the thumbnail at once from the cache file, with no await and
		// the server stopped.
		cloud.server.stop();

		GridView grid = cloud.grid();
		CloudFixture.show(grid, new BoxInfoAdapter(grid.getContext(), new mcld_cls_ipcs[] { cam("c1", 1) },
				cloud.app, "box1", grid, false, new ArrayList<String>()));
		assertTrue(shown(grid.findViewWithTag(TOKEN)) <= 0);
	}
}
