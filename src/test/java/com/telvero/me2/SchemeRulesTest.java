/*
 * Checks the rules that the app's helpers and its scheme loading must keep: parsing an Ini file,
 * the Mercator projection both ways, routing a click to active areas, markers and linked exits,
 * and Scheme.loadStation on the bundled Moscow data. Each test builds small inputs inline and
 * collects listener callbacks into lists, so every assertion reads what was reported and in what
 * order. The last test copies the asset data into AppDriver.dataDir(), waits until the scheme has
 * all its stations, and then edits the copied SQLite database directly to check how links fall
 * back.
 */
package com.telvero.me2;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import com.telvero.me2.utils.FileUtils;
import com.telvero.me2.utils.Ini;
import com.telvero.me2.widgets.ActiveAreasManager;
import com.telvero.me2.widgets.BitmapOverlay;
import com.telvero.me2.widgets.MarkersManager;
import com.telvero.me2.widgets.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/**
 * The rules the scheme, the station and its linked exits rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchemeRulesTest {

	@Test
	public void iniMergesRepeatedSectionsAndKeepsEqualsSignsInValues() throws Exception {
		File file = File.createTempFile("scheme", ".ini");
		// The input has a key before any header, a spaced pair whose value holds a second '=', an
		// empty section b, and section a again with n redefined.
		Files.write(file.toPath(), "lost=1\n[a]\n k = v=w \nn=5\n[b]\n[a]\nn=7\n".getBytes());
		Ini ini = new Ini(file.getPath());
		// Only the first '=' splits the line and both sides are trimmed, so " k = v=w " gives key
		// k and value v=w.
		assertEquals("v=w", ini.getString("a", "k"));
		// The repeated [a] merges into the first, and its later n=7 replaces n=5.
		assertEquals(7, ini.getInt("a", "n"));
		assertEquals(3, ini.getInt("a", "absent", 3));
		// A header with no keys is expected to give null, not an empty map.
		assertNull(ini.get("b"));
		// The merged [a] holds only k and n, because lost=1 comes before any header.
		assertEquals(2, ini.get("a").size());
	}

	@Test
	public void mercatorProjectsOntoA256PixelWorld() {
		// The world is 256 units across, so latitude 0, longitude 0 maps to the centre (128, 128)
		// and longitude 180 maps to the right edge x = 256.
		assertArrayEquals(new double[] { 128, 128 }, Mercator.fromLatLngToPoint(0, 0), 1e-9);
		assertEquals(256, Mercator.fromLatLngToPoint(0, 180)[0], 1e-9);
		assertTrue(Mercator.fromLatLngToPoint(55.75, 37.6)[1] < 128);
		double[] p = Mercator.fromLatLngToPoint(55.75, 37.6);
		// The inverse takes ints, so truncating the point loses up to one unit per axis, which is
		// 360/256 ≈ 1.41 degrees of longitude; the 1.5 tolerance covers that.
		assertArrayEquals(new double[] { 55.75, 37.6 }, Mercator.fromPointToLatLng((int) p[0], (int) p[1]), 1.5);
	}

	@Test
	public void activeAreasReportEveryAreaThatHoldsThePoint() {
		Map<Object, Rect[]> areas = new HashMap<Object, Rect[]>();
		areas.put(1, new Rect[] { new Rect(0, 0, 10, 10), new Rect(5, 5, 20, 20) });
		// A null entry in an area's rect array must be passed over without failing.
		areas.put(2, new Rect[] { new Rect(8, 8, 30, 30), null });
		final List<Object> clicked = new ArrayList<Object>();
		ActiveAreasManager manager = new ActiveAreasManager(areas, new ActiveAreasManager.ClickListener() {
			public void onClick(Object data) {
				clicked.add(data);
			}
		});
		manager.onClick(9, 9);
		// (9, 9) lies in both rects of key 1 and in the first rect of key 2, so there are 3
		// reports: one for each rect that matches, not one for each key.
		assertEquals(3, clicked.size());
		clicked.clear();
		manager.onClick(40, 40);
		assertTrue(clicked.isEmpty());
	}

	@Test
	public void markersReportOnlyTheFirstHitAndSkipThoseWithoutBitmap() {
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		BitmapOverlay none = marker(null, 50, 50), first = marker(b, 50, 50), second = marker(b, 52, 52);
		final List<BitmapOverlay> clicked = new ArrayList<BitmapOverlay>();
		MarkersManager manager = new MarkersManager(new BitmapOverlay[] { none, first, second }, new MarkersManager.ClickListener() {
			public void onClick(BitmapOverlay marker) {
				clicked.add(marker);
			}
		});
		// Expected hits: (51, 51) reports only first, and the marker without a bitmap at the same
		// centre is skipped; (56, 56) reports second; (58, 58) reports nothing.
		manager.onClick(51, 51);
		manager.onClick(56, 56);
		manager.onClick(58, 58);
		assertEquals(2, clicked.size());
		assertSame(first, clicked.get(0));
		assertSame(second, clicked.get(1));
	}

	/**
	 * Builds an overlay with a fixed centre and bitmap; a null bitmap gives a marker that has
	 * none.
	 */
	private static BitmapOverlay marker(final Bitmap bitmap, final int x, final int y) {
		return new BitmapOverlay() {
			public Point getCenter() {
				return new Point(x, y);
			}

			public Bitmap getBitmap() {
				return bitmap;
			}
		};
	}

	@Test
	public void exitsManagerHighlightsAnExitAndItsLinkAndReportsTheLink() {
		final List<Object> selected = new ArrayList<Object>();
		ExitsManager manager = new ExitsManager(RuntimeEnvironment.getApplication(), new ExitsManager.SelectionListener() {
			public void onSelect(Object key, Point position) {
				selected.add(key);
				selected.add(position);
			}
		});
		// A link is an index into the other key's exits, or -1 for none: map exit 0 points at plan
		// exit 1 at (20, 20), and map exit 1 points at plan exit 0.
		Overlay[] map = manager.assign("map", "plan", new Model.Exit[] { exit(1, 1, 1), exit(0, 2, 2), exit(-1, 3, 3) });
		Overlay[] plan = manager.assign("plan", "map", new Model.Exit[] { exit(1, 10, 10), exit(0, 20, 20) });
		// A highlighted exit is recognised by comparing its bitmap with this resource through
		// sameAs.
		Bitmap exit2 = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.exit2);
		// The link's own links key is reported: "map" for a plan exit, which MainActivity centres.
		manager.onClick(map[0]);
		assertEquals("map", selected.get(0));
		assertEquals(new Point(20, 20), selected.get(1));
		assertTrue(((BitmapOverlay) map[0]).getBitmap().sameAs(exit2));
		assertTrue(((BitmapOverlay) plan[1]).getBitmap().sameAs(exit2));
		// Selecting another exit removes the highlight from the earlier pair on both sides.
		manager.onClick(map[1]);
		assertFalse(((BitmapOverlay) map[0]).getBitmap().sameAs(exit2));
		assertFalse(((BitmapOverlay) plan[1]).getBitmap().sameAs(exit2));
		selected.clear();
		// An exit whose link is -1 reports nothing and gets no highlight.
		manager.onClick(map[2]);
		assertTrue(selected.isEmpty());
		assertFalse(((BitmapOverlay) map[2]).getBitmap().sameAs(exit2));
	}

	/**
	 * Sets only the link index and the position; every other field keeps its default.
	 */
	private static Model.Exit exit(int link, int x, int y) {
		Model.Exit e = new Model.Exit();
		e.link = link;
		e.p = new Point(x, y);
		return e;
	}

	@Test
	public void loadStationPlacesMapExitsAndLinksThemToPlanExits() throws Exception {
		// Copies the bundled data into the folder that Scheme reads, so the SQL edits below change
		// only that copy.
		FileUtils.copyAssetFolder(RuntimeEnvironment.getApplication(), "data", AppDriver.dataDir());
		final Scheme scheme = new Scheme(RuntimeEnvironment.getApplication(), AppDriver.dataDir(), null);
		scheme.setScheme("Moscow", "ru");
		// The station list fills in after setScheme returns, so the test polls until all 6
		// stations are present before it calls loadStation.
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return scheme.getStations().size() == 6;
			}
		});
		Model.Station station = scheme.loadStation(2);
		// Exits 1-3 lie inside map 2's bounds, 120 px left and 60 px up of its centre (200, 150)...
		assertEquals(3, station.map.exits.length);
		assertEquals(new Point(80, 90), station.map.exits[0].p);
		assertEquals(new Point(230, 260), station.map.exits[2].p);
		// ...plan exits 1 and 2 link to map exits 1 and 2, plan exit 3 and map exit 3 to nothing.
		assertEquals(0, station.plan.exits[0].link);
		assertEquals(1, station.plan.exits[1].link);
		assertEquals(-1, station.plan.exits[2].link);
		assertEquals(0, station.map.exits[0].link);
		assertEquals(1, station.map.exits[1].link);
		assertEquals(-1, station.map.exits[2].link);
		assertEquals("2.png", station.plan.file);
		// Station 5 has two map exits, and an id with no station gives null.
		assertEquals(2, scheme.loadStation(5).map.exits.length);
		assertNull(scheme.loadStation(99));
		// A plan exit whose map exit lies off the map, or whose station has no map, links nothing.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(AppDriver.dataDir(), "Moscow/ru/db.db"), null);
		// Plan exit _id 2, which is index 1, now points at map exit 4.
		db.execSQL("UPDATE ExitPlan SET link = ? WHERE _id = ?", new Object[] { 4, 2 });
		// map_id 0 leaves station 5 with no map at all.
		db.execSQL("UPDATE Station SET map_id = ? WHERE _id = ?", new Object[] { 0, 5 });
		db.close();
		// A fresh call is expected to read the edited rows without setting the scheme again.
		station = scheme.loadStation(2);
		assertEquals(-1, station.plan.exits[1].link);
		// Map exit 0 keeps its link to plan exit 0, because the edit did not touch that row.
		assertEquals(0, station.map.exits[0].link);
		assertEquals(-1, scheme.loadStation(5).plan.exits[0].link);
	}

}
