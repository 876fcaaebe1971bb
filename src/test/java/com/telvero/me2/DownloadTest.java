/*
 * Tests DownloadManager, GlobalDM and LoadableImage against a DataServer serving
 * ProjectionTest.STUBS, with each test writing into a fresh temporary folder. Listener callbacks
 * append short strings to events. untilEvents polls through AppDriver.until until enough have
 * arrived, and the whole sequence is then compared at once.
 */
package com.telvero.me2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.telvero.me2.utils.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download manager's limit and queue, GlobalDM's progress, and LoadableImage's state codes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

	/**
	 * AppDriver.serve's proxy sends these URLs to the local server whatever host they name.
	 */
	static final String MAPS = "http://transit-data.example/data//Moscow/ru/maps/";
	private HttpServer server;
	private File dir;
	/**
	 * Written by listener callbacks and read by the test thread, hence synchronised.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void serve() throws Exception {
		server = AppDriver.serve(ProjectionTest.STUBS);
		dir = Files.createTempDirectory("maps").toFile();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private DownloadManager.StateListener record(final String name) {
		return new DownloadManager.StateListener() {
			public void onStateChanged(int state, DownloadManager.Order order, Object arg) {
				// Keeps every state except PROGRESS, and of PROGRESS only the tick whose arg is 0,
				// so the list does not depend on how many chunks a file takes. Entries are the
				// name followed by the state, as in a-1.
				if (state != DownloadManager.State.PROGRESS || arg.equals(0)) {
					events.add(name + state);
				}
			}
		};
	}

	private void untilEvents(final int n) throws Exception {
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return events.size() >= n;
			}
		});
	}

	@Test
	public void ordersPastTheLimitWaitInTheirOrderAndFailuresFreeTheirSlot() throws Exception {
		// With a limit of 1, a takes the only slot and b and c wait, which size(SIZE_QUEUE) counts
		// as 2.
		DownloadManager dm = new DownloadManager(RuntimeEnvironment.getApplication(), 1);
		dm.push("a", MAPS + "3.png", dir.getPath(), record("a"));
		dm.push("b", MAPS + "2.png", dir.getPath(), record("b"));
		dm.push("c", MAPS + "5.png", dir.getPath(), record("c"));
		assertEquals(2, dm.size(DownloadManager.SIZE_QUEUE));
		untilEvents(6);
		// 3.png is absent from the stubs, so a ends at −1 and frees its slot; b and then c run to
		// state 1 in push order.
		assertEquals("[a0, a-1, b0, b1, c0, c1]", events.toString());
		assertTrue(new File(dir, "5.png").isFile());
		// A failed download leaves no file behind.
		assertFalse(new File(dir, "3.png").exists());
	}

	@Test
	public void globalDmKeepsTheLastStateUntilTheOrderIsDone() throws Exception {
		final GlobalDM dm = new GlobalDM(RuntimeEnvironment.getApplication(), 10);
		dm.push("ok", MAPS + "2.png", dir.getPath(), new DownloadManager.StateListener() {
			public void onStateChanged(int state, DownloadManager.Order order, Object arg) {
				// Read inside the callback, so it shows what GlobalDM stored before notifying.
				GlobalDM.Progress p = dm.getProgress("ok");
				events.add(state + ":" + (p == null ? "none" : p.state + "/" + p.arg));
			}
		});
		dm.push("missing", MAPS + "3.png", dir.getPath(), record("missing"));
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for ok's final state 1, which is already gone from GlobalDM, and for
				// missing's failure.
				return events.contains("1:none") && events.contains("missing-1");
			}
		});
		// The first callback sees state 0 already stored with arg 0.
		assertEquals("0:0/0", events.get(0));
		assertNull(dm.getProgress("ok"));
		// A failure stays in GlobalDM with state −1 and the HTTP status line as arg.
		assertEquals(-1, dm.getProgress("missing").state);
		assertEquals("404 Not Found", dm.getProgress("missing").arg);
	}

	@Test
	public void loadableImageReportsItsStateCodes() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ImageView view = new ImageView(activity);
		activity.setContentView(view);
		StateListener listener = new StateListener() {
			public void onStateChanged(int state, Object... args) {
				// Progress ticks repeat a state: only changes are kept.
				if (events.isEmpty() || !events.get(events.size() - 1).equals(String.valueOf(state))) {
					events.add(String.valueOf(state));
				}
			}
		};
		LoadableImage image = new LoadableImage(view, new DownloadManager(RuntimeEnvironment.getApplication(), 1), listener);
		image.setImage("none", null, null);
		File file = new File(dir, "2.png");
		image.setImage("map", MAPS + "2.png", file.getPath());
		image.loadImage();
		untilEvents(5);
		// The states recorded from the empty image up to the map being shown are 0 to 4, in that
		// order.
		assertEquals("[0, 1, 2, 3, 4]", events.toString());
		// The shown drawable has the stub map's width.
		assertEquals(400, view.getDrawable().getIntrinsicWidth());
		// An unterminated SVG file: loading it reports 3, then −1.
		Files.write(new File(dir, "broken.svg").toPath(), "<svg".getBytes());
		image.setImage("plan", null, new File(dir, "broken.svg").getPath());
		untilEvents(7);
		assertEquals("[3, -1]", events.subList(5, 7).toString());
		// Set again: the bitmap on screen stays whole until the new one has taken its place.
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		image.setImage("map", null, file.getPath());
		// Waits until the main looper is no longer idle, or ten seconds pass, then checks the
		// earlier bitmap.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		assertFalse(shown.isRecycled());
	}

}
