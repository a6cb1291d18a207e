/*
 * JUnit rule that, around each test, creates a temporary picture folder served over HTTP by
 * CloudServer on 127.0.0.1. It points the app's server setting at it and reports external storage
 * as mounted; afterwards it stops the server and deletes the folder. Static helpers launch the
 * launcher activity, find views in grid cells by tag and id, and drive the main looper.
 */
package com.fenletro.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.util.MResource;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import cloudserver.CloudServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The outside world of a test: pictures on the cloud server stand-in at 127.0.0.1, the app's
 * "server" setting pointing at it, and mounted external storage.
 */
public class CloudFixture extends ExternalResource {
	public final TemporaryFolder pictures = new TemporaryFolder();
	public CloudServer server;
	public McldApp app;

	@Override
	protected void before() throws Throwable {
		pictures.create();
		// Port 0 is passed, and the real port is read back with getPort when the setting is
		// written below.
		server = new CloudServer(pictures.getRoot(), 0);
		// The picture cache lives under the external storage directory, as cached shows, so
		// storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (McldApp) RuntimeEnvironment.getApplication();
		// Uses the host:port form, with no scheme, of the server setting.
		setServer("127.0.0.1:" + server.getPort());
	}

	@Override
	protected void after() {
		server.stop();
		pictures.delete();
	}

	public void setServer(String address) {
		// commit writes synchronously, so code that reads the setting right afterwards sees it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", address).commit();
	}

	/** Writes name.jpg, width x height, in the given colour. */
	public void picture(String name, int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		// The tests name each picture after a device serial.
		ImageIO.write(image, "jpg", new File(pictures.getRoot(), name + ".jpg"));
	}

	/** Launches the app's FragmentManageActivity and gives its device grid. */
	public static GridView launch() {
		Activity activity = Robolectric.buildActivity(FragmentManageActivity.class).setup().get();
		// The launcher's content view is the GridView itself, the first child of
		// android.R.id.content.
		return (GridView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A two-column GridView shown in an activity's window. */
	public GridView grid() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GridView grid = new GridView(activity);
		grid.setNumColumns(2);
		activity.setContentView(grid);
		return grid;
	}

	public static void show(GridView grid, ListAdapter adapter) {
		grid.setAdapter(adapter);
		// Idling the main looper runs layout and posted work so the cells exist before a test
		// looks them up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view of the given id in the cell whose snapshot view carries tag. */
	public static View view(GridView grid, Object tag, String id) {
		// findViewWithTag returns the first match in the grid, so serials must be unique; an
		// unknown tag throws a NullPointerException at getParent.
		return ((View) grid.findViewWithTag(tag).getParent())
				.findViewById(MResource.getViewIdByName(grid.getContext(), id));
	}

	/** The id of the resource that the ImageView shows, -1 for a fetched picture. */
	public static int shown(View imageView) {
		// Tests compare the result with ids from MResource, and a check of 0 or less stands for a
		// drawable built from a bitmap.
		return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
	}

	public File cached(String name) {
		// Cached pictures are stored as the serial plus ".PNG", upper case, under CACHE_PATH.
		return new File(Environment.getExternalStorageDirectory(), app.CACHE_PATH + "/" + name + ".PNG");
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static boolean await(BooleanSupplier done) throws InterruptedException {
		// Each pass idles the looper before checking, so posted results arrive, then sleeps to let
		// background downloads progress.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
