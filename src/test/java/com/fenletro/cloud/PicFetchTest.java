/*
 * Runs mcld_agent.pic_get end to end against the fixture's local server and checks the answers it
 * posts. Each request built by ctx carries a Handler on the main looper whose callback appends the
 * answer to answers. fetch starts one request and waits until the list grows, so requests within a
 * test must finish one at a time. The tests cover the JPEG path (flag 0), the H.264 frame path
 * (flag 1), the cache file under CACHE_PATH, failures, cancellation and the choice of host.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.fenletro.cloud.bean.mcld.mcld_ctx_pic_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_pic_get;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicFetchTest {
	@Rule
	public final CloudFixture cloud = new CloudFixture();
	/**
	 * Only the handlers built in ctx add to this list, on the main looper. Tests either clear it
	 * or index from a size taken before the request.
	 */
	private final List<mcld_ret_pic_get> answers = new ArrayList<mcld_ret_pic_get>();

	private mcld_ctx_pic_get ctx(String sn, String token, int flag) {
		mcld_ctx_pic_get ctx = new mcld_ctx_pic_get();
		ctx.sn = sn;
		ctx.token = token;
		ctx.flag = flag;
		// The Handler.Callback returns the result of List.add, which is true, so the message
		// counts as handled.
		ctx.handler = new Handler(Looper.getMainLooper(), msg -> answers.add((mcld_ret_pic_get) msg.obj));
		return ctx;
	}

	private mcld_ret_pic_get fetch(mcld_agent agent, mcld_ctx_pic_get ctx) throws InterruptedException {
		// Remembering the size lets fetch return this request's answer even when earlier ones are
		// still listed; with before at 2 it returns answers.get(2).
		int before = answers.size();
		agent.pic_get(ctx, cloud.app.CACHE_PATH);
		// Fails with "no answer" when await gives false, as when pic_get never posts to the
		// handler.
		assertTrue("no answer", CloudFixture.await(() -> answers.size() > before));
		return answers.get(before);
	}

	@Test
	public void jpegArrivesIsSavedAndLaterAnswersFromTheFile() throws Exception {
		cloud.picture("t1", 64, 48, 0x2060C0);
		mcld_ret_pic_get ret = fetch(cloud.app.mAgent, ctx("box1", "t1", 0));
		assertEquals(64, ((Bitmap) ret.img).getWidth());
		assertEquals(48, ((Bitmap) ret.img).getHeight());
		assertEquals("box1", ret.sn);
		assertEquals("t1", ret.token);
		// The first fetch must also leave a non-empty cache file for t1.
		assertTrue(cloud.cached("t1").length() > 0);

		// With the server stopped, only the cache file written above can supply the picture. No
		// await is used, so the test relies on the cached answer having been posted by the time
		// pic_get returns, and on idling the main looper to deliver it.
		cloud.server.stop();
		answers.clear();
		cloud.app.mAgent.pic_get(ctx("box1", "t1", 0), cloud.app.CACHE_PATH);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		assertTrue(answers.get(0).img instanceof Bitmap);
	}

	@Test
	public void h264FrameArrivesDecoded() throws Exception {
		cloud.picture("t2", 80, 46, 0xC03020);
		Bitmap img = (Bitmap) fetch(cloud.app.mAgent, ctx("box1", "t2", 1)).img;
		assertEquals(80, img.getWidth());
		assertEquals(46, img.getHeight());
		// The pixel at (40, 23) is the centre of the 80×46 picture, away from its edges.
		int pixel = img.getPixel(40, 23);
		// The expected 0xC0, 0x30 and 0x20 are the channels of the 0xC03020 given to picture. The
		// tolerance of 12 per channel allows for the lossy encode and decode.
		assertEquals(0xC0, Color.red(pixel), 12);
		assertEquals(0x30, Color.green(pixel), 12);
		assertEquals(0x20, Color.blue(pixel), 12);
		assertTrue(cloud.cached("t2").exists());
	}

	@Test
	public void placeholderTokenFetchesTheDeviceSnapshotNamedBySn() throws Exception {
		cloud.picture("dev1", 32, 32, 0x00FF00);
		// The answer's token is expected to become the sn dev1, and the picture is cached under
		// dev1.
		mcld_ret_pic_get ret = fetch(cloud.app.mAgent, ctx("dev1", "p2_xxxxxxxxxx", 1));
		assertEquals("dev1", ret.token);
		assertTrue(ret.img instanceof Bitmap);
		assertTrue(cloud.cached("dev1").exists());
	}

	@Test
	public void missingPictureOrServerStillAnswersWithNoImage() throws Exception {
		// No picture named gone0 or gone1 exists, yet both flag paths must still answer, echoing
		// the token with img null.
		for (int flag = 0; flag <= 1; flag++) {
			mcld_ret_pic_get ret = fetch(cloud.app.mAgent, ctx("box1", "gone" + flag, flag));
			assertNull(ret.img);
			assertEquals("gone" + flag, ret.token);
		}
		// An unreachable host name and a null server setting must also end in an answer rather
		// than silence, for both flags.
		for (String server : new String[] { "no such host", null }) {
			cloud.setServer(server);
			for (int flag = 0; flag <= 1; flag++) {
				assertNull(fetch(cloud.app.mAgent, ctx("box1", "gone" + flag, flag)).img);
			}
		}
	}

	@Test
	public void cancelledRequestGetsNoAnswer() throws Exception {
		cloud.picture("t3", 16, 16, 0);
		mcld_ctx_pic_get ctx = ctx("box1", "t3", 0);
		// The request still runs and fills the cache, which is what the test waits on. The 100 ms
		// sleep and the idle give a late answer time to arrive before the test checks that there
		// is none.
		ctx.isCancelled = true;
		cloud.app.mAgent.pic_get(ctx, cloud.app.CACHE_PATH);
		assertTrue(CloudFixture.await(() -> cloud.cached("t3").exists()));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answers.isEmpty());
	}

	@Test
	public void hostComesFromLocalDevIpThenLocalAgentThenSetting() throws Exception {
		cloud.picture("t4", 16, 16, 0);
		String address = "127.0.0.1:" + cloud.server.getPort();
		// This points the setting away from the fixture's server, so an image can only come
		// through localDevIp.
		cloud.setServer("127.0.0.1:1");
		mcld_ctx_pic_get ctx = ctx("box1", "t4", 0);
		ctx.localDevIp = address;
		assertTrue(fetch(cloud.app.mAgent, ctx).img instanceof Bitmap);

		// A second agent with mIsLocalDev set takes its host from mSrv. The cache file is deleted
		// before each fetch so the answer has to come over the network.
		mcld_agent local = new mcld_agent(cloud.app);
		local.mIsLocalDev = true;
		local.mSrv = "http://" + address;
		cloud.cached("t4").delete();
		assertTrue(fetch(local, ctx("box1", "t4", 0)).img instanceof Bitmap);

		// Without mIsLocalDev the agent falls back to the setting, which still points away, so no
		// image arrives.
		local.mIsLocalDev = false;
		cloud.cached("t4").delete();
		assertNull(fetch(local, ctx("box1", "t4", 0)).img);
	}

	@Test
	public void clearPicCacheEmptiesTheFolder() throws Exception {
		cloud.picture("t5", 16, 16, 0);
		fetch(cloud.app.mAgent, ctx("box1", "t5", 0));
		// This call is built with a null token. Afterwards the cache folder must hold no files at
		// all, not just no t5.
		new McldCallGetPic(cloud.app.mAgent, ctx("box1", null, 0), cloud.app.CACHE_PATH).clearPicCache();
		assertFalse(cloud.cached("t5").exists());
		assertEquals(0, cloud.cached("t5").getParentFile().list().length);
	}
}
