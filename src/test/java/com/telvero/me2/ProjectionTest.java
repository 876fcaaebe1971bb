/*
 * Robolectric tests of the map and plan tabs. Each test selects a station on the scheme, opens a
 * tab and waits for its image or message. Images already in dataDir are shown directly. Absent
 * ones are fetched through Load or Repeat from a DataServer serving STUBS or an empty folder.
 * Colours read from the rendered view show that exits are drawn and that a tapped linked exit and
 * its counterpart are both recoloured.
 */
package com.telvero.me2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static com.telvero.me2.AppDriver.*;
import static org.junit.Assert.*;

/**
 * The map and plan tabs, downloads through Load and Repeat, and linked exits, with the data
 * server stand-in serving a folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectionTest {

	/**
	 * EXIT is the colour of a drawn exit; EXIT2 is the colour of a tapped linked exit and its
	 * counterpart.
	 */
	static final int EXIT = 0xFF2E7D32, EXIT2 = 0xFFE65100;
	/**
	 * Relative to the working directory; DownloadTest serves it too.
	 */
	static final File STUBS = new File("stubs/data");
	private HttpServer server;

	@After
	public void stop() {
		// Only tests that need downloads start a server.
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Selects the station on the scheme, switches tab and waits until the tab's fragment has a
	 * view.
	 */
	private static View open(MainActivity activity, int station, int tab) throws Exception {
		selectStation(activity, station);
		activity.getSupportActionBar().setSelectedNavigationItem(tab);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return tab(activity, tab) != null;
			}
		});
		return tab(activity, tab);
	}

	private static ImageView untilShown(final View tab) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return tab.findViewById(R.id.Loadable).getVisibility() == View.VISIBLE;
			}
		});
		return (ImageView) tab.findViewById(R.id.Loadable);
	}

	/** Waits for the "not loaded" screen, then presses Load. */
	private static void load(View tab, String notLoaded) throws Exception {
		untilText(tab, R.id.message, notLoaded);
		tab.findViewById(R.id.button).performClick();
	}

	private static Bitmap image(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** The colour on screen at the point (x, y) of the view's bitmap. */
	private static int onScreen(ImageView view, float x, float y) {
		float[] p = { x, y };
		// Reads the rendered view, so exits drawn over the bitmap count, unlike image(), which
		// reads the bitmap alone.
		view.getImageMatrix().mapPoints(p);
		return screen(view).getPixel((int) p[0], (int) p[1]);
	}

	@Test
	public void mapOnDiskIsShownWithItsExits() throws Exception {
		MainActivity activity = start();
		ImageView map = untilShown(open(activity, 2, 1));
		// Station 2's map is in the bundled data, so it appears without a download.
		assertEquals(400, image(map).getWidth());
		assertEquals(EXIT, onScreen(map, 80, 90));
		assertEquals(EXIT, onScreen(map, 230, 260));
	}

	@Test
	public void absentMapIsLoadedThroughLoad() throws Exception {
		server = serve(STUBS);
		MainActivity activity = start();
		View tab = open(activity, 5, 1);
		untilText(tab, R.id.message, "Карта не загружена (0.91 Кбайт)");
		assertEquals(activity.getString(R.string.load), ((Button) tab.findViewById(R.id.button)).getText());
		load(tab, "Карта не загружена");
		ImageView map = untilShown(tab);
		// Downloaded maps land under the data folder.
		assertTrue(new File(dataDir(), "Moscow/ru/maps/5.png").isFile());
		assertEquals(EXIT, onScreen(map, 120, 200));
	}

	@Test
	public void failedLoadShowsTheErrorWhichStaysUntilRepeatSucceeds() throws Exception {
		// An empty served folder makes every request fail with 404.
		File folder = Files.createTempDirectory("server").toFile();
		server = serve(folder);
		MainActivity activity = start();
		View tab = open(activity, 5, 1);
		load(tab, "Карта не загружена");
		untilText(tab, R.id.message, activity.getString(R.string.ImageLoadngError));
		String message = ((TextView) tab.findViewById(R.id.message)).getText().toString();
		assertTrue(message, message.contains("http://transit-data.example/data//Moscow/ru/maps/5.png") && message.contains("404"));
		assertEquals(activity.getString(R.string.repeat), ((Button) tab.findViewById(R.id.button)).getText());
		// Coming back to the station replays the failed download's state.
		open(activity, 2, 1);
		// tab is the same view for every station, so it stays valid after switching.
		untilShown(tab);
		open(activity, 5, 1);
		until(() -> ((TextView) tab.findViewById(R.id.message)).getText().toString().contains("404"));
		assertEquals(activity.getString(R.string.repeat), ((Button) tab.findViewById(R.id.button)).getText());
		// Puts the map where the server looks, so Repeat now succeeds.
		Files.createDirectories(new File(folder, "Moscow/ru/maps").toPath());
		Files.copy(new File(STUBS, "Moscow/ru/maps/5.png").toPath(), new File(folder, "Moscow/ru/maps/5.png").toPath());
		tab.findViewById(R.id.button).performClick();
		assertEquals(400, image(untilShown(tab)).getWidth());
	}

	@Test
	public void pngAndSvgPlansAreLoadedAndShownWithTheirExits() throws Exception {
		server = serve(STUBS);
		MainActivity activity = start();
		View tab = open(activity, 2, 2);
		load(tab, "План не загружен");
		ImageView plan = untilShown(tab);
		// A bitmap pixel shows which plan is loaded; exits are checked on screen.
		assertEquals(0xFFC8DCF0, image(plan).getPixel(150, 100));
		assertEquals(EXIT, onScreen(plan, 150, 30));
		open(activity, 5, 2);
		load(tab, "План не загружен");
		until(new Callable<Boolean>() {
			public Boolean call() {
				// getPixel throws on a recycled bitmap, so recycling is checked first.
				return !image(plan).isRecycled() && image(plan).getPixel(150, 100) == 0xFFD8C8F0;
			}
		});
		assertEquals(300, image(plan).getWidth());
		assertEquals(EXIT, onScreen(plan, 60, 160));
	}

	@Test
	public void tappingALinkedExitHighlightsBothAndOpensTheOtherTab() throws Exception {
		final MainActivity activity = start();
		File plans = new File(dataDir(), "Moscow/ru/plans");
		Files.createDirectories(plans.toPath());
		// With plan 2 on disk, the plan tab shows its image without a download.
		Files.copy(new File(STUBS, "Moscow/ru/plans/2.png").toPath(), new File(plans, "2.png").toPath());
		ImageView map = untilShown(open(activity, 2, 1));
		// Map exit 3 has no link: nothing happens.
		tapBitmap(map, 230, 260);
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(EXIT, onScreen(map, 230, 260));
		// The exit at (80, 90) is linked, so tapping it switches to tab 2.
		tapBitmap(map, 80, 90);
		assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
		until(new Callable<Boolean>() {
			public Boolean call() {
				return tab(activity, 2) != null;
			}
		});
		ImageView plan = untilShown(tab(activity, 2));
		assertEquals(EXIT2, onScreen(map, 80, 90));
		assertEquals(EXIT2, onScreen(plan, 40, 50));
		// The plan opens zoomed in three times on the linked exit.
		float[] m = new float[9];
		plan.getImageMatrix().getValues(m);
		// Equals 3 times the fitted scale of a 300×200 plan.
		assertEquals(3 * Math.min(plan.getWidth() / 300f, plan.getHeight() / 200f), m[0], 0.01);
		// The plan exit at (250, 150) links back to the map. The highlight moves from the map exit
		// at (80, 90) to the one at (300, 190).
		tapBitmap(plan, 250, 150);
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(EXIT, onScreen(map, 80, 90));
		assertEquals(EXIT2, onScreen(map, 300, 190));
	}

	@Test
	public void stationWithoutPlanShowsNoPlanDefined() throws Exception {
		MainActivity activity = start();
		// Station 1 has no plan.
		View tab = open(activity, 1, 2);
		untilText(tab, R.id.message, activity.getString(R.string.noPlanDefined));
		assertEquals(activity.getString(R.string.check_updates), ((Button) tab.findViewById(R.id.button)).getText());
		assertNotEquals(View.VISIBLE, tab.findViewById(R.id.Loadable).getVisibility());
	}

}
