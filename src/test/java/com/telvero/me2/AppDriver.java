/*
 * Helpers shared by the Robolectric tests. They start MainActivity and wait for its scheme, poll
 * conditions while advancing the main looper, send taps in bitmap coordinates, find tab views and
 * grab screen bitmaps. serve routes every plain HTTP request in the JVM to a local DataServer
 * through the system proxy properties, so the app's absolute URLs reach it whatever host they
 * name.
 */
package com.telvero.me2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity as a user does: starts it, waits for its threads, taps its images, reads
 * its views; and serves a folder through the data server stand-in.
 */
class AppDriver {

	/** Station dots on the bundled scheme, by station id. */
	static final int[][] DOTS = { {}, { 80, 100 }, { 220, 100 }, { 360, 100 }, { 80, 260 }, { 220, 260 }, { 360, 260 } };

	static File dataDir() {
		// The tests find copied and downloaded app data here, under Robolectric's external
		// storage.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.telvero.me2/files");
	}

	static HttpServer serve(File folder) throws Exception {
		// The port the server actually bound is read back from its address.
		HttpServer server = DataServer.start(folder, 0);
		// These properties are JVM-wide and never cleared here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	static MainActivity start() throws Exception {
		// setupActivity runs create, start and resume. The scheme is built after that, so start
		// waits until either the scheme image is visible or the build-failure message is shown.
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.schemeImage).getVisibility() == View.VISIBLE
						|| ((TextView) activity.findViewById(R.id.scheme_message)).getText().toString().equals(activity.getString(R.string.scheme_build_failed));
			}
		});
		return activity;
	}

	static void until(Callable<Boolean> condition) throws Exception {
		// The deadline is ten seconds of wall-clock time, whatever the fake clock does.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Frames are due a few fake milliseconds on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// A real sleep gives background threads time to progress between looper idles.
			Thread.sleep(10);
		}
	}

	static void untilText(final View root, final int id, final String prefix) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) root.findViewById(id)).getText().toString().startsWith(prefix);
			}
		});
	}

	/** A tap, in the view's coordinates, on the point (x, y) of its bitmap. */
	static void tapBitmap(View image, float x, float y) {
		// The image matrix maps bitmap coordinates to view coordinates. DOWN and UP at the same
		// point never pass the touch slop, so the image view reports a click.
		float[] p = { x, y };
		((ImageView) image).getImageMatrix().mapPoints(p);
		touch(image, MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(image, MotionEvent.ACTION_UP, p[0], p[1]);
	}

	static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// downTime and eventTime are both now and metaState is 0: a one-pointer event.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void selectStation(MainActivity activity, int id) {
		tapBitmap(activity.findViewById(R.id.schemeImage), DOTS[id][0], DOTS[id][1]);
	}

	/** The root view of the map (1) or plan (2) tab, once the tab has been opened. */
	static View tab(MainActivity activity, int index) {
		// Fragments are tagged with their tab name in upper case. Any index other than 1 reads the
		// plan tab. Returns null until the fragment exists and has a view.
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(index == 1 ? R.string.map : R.string.plan).toUpperCase());
		return f == null ? null : f.getView();
	}

	static Bitmap screen(View view) {
		// createBitmap throws IllegalArgumentException for a zero width or height, so the view
		// must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static boolean hasColor(Bitmap bitmap, int color) {
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// Exact ARGB match with no tolerance; returns at the first hit.
				if (bitmap.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

}
