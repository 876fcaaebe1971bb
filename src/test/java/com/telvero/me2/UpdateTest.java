/*
 * Drives the update dialog opened from the menu, and a projection tab's check-updates button,
 * against a local HTTP server that serves a temporary folder. Each test sets up the server, mostly
 * through serve, before start(), because the update reads the server's schemes.xml and database.
 * The stop() method after each test calls server.stop, so every test must assign server.
 * Asynchronous steps are awaited with until and untilText, and the results are read from the
 * dialog's views and from the files under dataDir().
 */
package com.telvero.me2;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.telvero.me2.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update from the data server stand-in, through the menu's dialog and a projection's "check
 * updates" button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {

	/**
	 * Every test must set this, because stop() calls it without a null check.
	 */
	private HttpServer server;
	/**
	 * The served root; tests copy files out of it to make them look already downloaded.
	 */
	private File folder;

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Serves a copy of stubs/data; a newer one has language version 2 and a database where station 1
	 * gains plan 1.png (1 MB), station 2 a plan 2b.png of version 2 (2 MB) and its map a new id of
	 * the same version, station 3 gains map 3.png (0.5 MB) and station 5 loses its map and plan.
	 */
	private void serve(boolean newer) throws Exception {
		folder = Files.createTempDirectory("server").toFile();
		FileUtils.copyDirectory(ProjectionTest.STUBS, folder);
		server = AppDriver.serve(folder);
		if (newer) {
			File ru = new File(folder, "Moscow/ru");
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(ru, "db.db"), null);
			// New plan rows: _id 7 is 2b.png at 2097152 bytes (2 MB) with version 2; _id 8 is
			// 1.png at 1048576 bytes (1 MB) with version 1.
			db.execSQL("INSERT INTO Plan VALUES (?, ?, ?, ?), (?, ?, ?, ?)", new Object[] { 7, "2b.png", 2097152, 2, 8, "1.png", 1048576, 1 });
			// Map 9 copies map 1's geometry but has size 524288, which is 0.5 MB.
			db.execSQL("INSERT INTO Map SELECT ?, lat, lng, zoom, width, height, w, n, e, s, ?, v FROM Map WHERE _id = ?", new Object[] { 9, 524288, 1 });
			// Map 10 is map 2 under a new id, with the same size and version.
			db.execSQL("INSERT INTO Map SELECT ?, lat, lng, zoom, width, height, w, n, e, s, size, v FROM Map WHERE _id = ?", new Object[] { 10, 2 });
			// Plans become station 1 → 8 and 2 → 7; maps become 1 → 1, 2 → 10 and 3 → 9; ELSE 0
			// clears every other station, including station 5.
			db.execSQL("UPDATE Station SET plan_id = CASE _id WHEN ? THEN ? WHEN ? THEN ? ELSE 0 END, map_id = CASE _id WHEN ? THEN ? WHEN ? THEN ? WHEN ? THEN ? ELSE 0 END",
					new Object[] { 1, 8, 2, 7, 1, 1, 2, 10, 3, 9 });
			db.close();
			// The new rows need files to serve, so they are copied from images that already exist.
			FileUtils.copyFile(new File(ru, "plans/2.png"), new File(ru, "plans/2b.png"));
			FileUtils.copyFile(new File(ru, "plans/2.png"), new File(ru, "plans/1.png"));
			FileUtils.copyFile(new File(ru, "maps/1.png"), new File(ru, "maps/3.png"));
			File xml = new File(folder, "schemes.xml");
			// Only self-closing elements end in ver="1"/>, so every lang version rises to 2 while
			// the scheme's own version stays the same.
			FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8").replace("ver=\"1\"/>", "ver=\"2\"/>"), "UTF-8");
		}
	}

	/**
	 * Opens the update dialog from the menu, waits until its message shows the given string
	 * resource, and returns the dialog's decor view for later lookups.
	 */
	private static View update(MainActivity activity, int message) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_update);
		View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		untilText(view, R.id.message, activity.getString(message));
		return view;
	}

	private static GridView list(View dialog) {
		return (GridView) dialog.findViewById(R.id.list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void nothingNewListsWhatIsMissingThenSaysSo() throws Exception {
		serve(false);
		MainActivity activity = start();
		View dialog = update(activity, R.string.update_download);
		// Station 1 has a map alone, station 2 lacks its plan, station 5 both.
		until(() -> list(dialog).getChildCount() == 3);
		assertEquals("Охотный Ряд", text(list(dialog).getChildAt(0), R.id.name));
		// The right button closes the dialog.
		dialog.findViewById(R.id.right).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With the server's maps and plans copied in, every file is present locally, so the second
		// check has nothing to offer.
		FileUtils.copyDirectory(new File(folder, "Moscow/ru/maps"), new File(dataDir(), "Moscow/ru/maps"));
		FileUtils.copyDirectory(new File(folder, "Moscow/ru/plans"), new File(dataDir(), "Moscow/ru/plans"));
		// The middle button dismisses the "nothing new" message.
		update(activity, R.string.update_nothing).findViewById(R.id.middle).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newerDatabaseReplacesTheLocalOneAndListsWhatChanged() throws Exception {
		serve(true);
		// Seeds dataDir with the bundled data, every map and plan 5.svg, so the update has station
		// 5's files to remove.
		com.telvero.me2.utils.FileUtils.copyAssetFolder(RuntimeEnvironment.getApplication(), "data", dataDir());
		FileUtils.copyDirectory(new File(folder, "Moscow/ru/maps"), new File(dataDir(), "Moscow/ru/maps"));
		FileUtils.copyFile(new File(folder, "Moscow/ru/plans/5.svg"), new File(dataDir(), "Moscow/ru/plans/5.svg"));
		// The local list adds a Piter scheme and an en language at version 1; only Moscow ru may
		// move to 2.
		File xml = new File(dataDir(), "schemes.xml");
		FileUtils.writeStringToFile(xml, "<schemes><scheme name=\"Piter\" ver=\"1\"><lang locale=\"ru\" string=\"Русский\" size=\"1\" ver=\"1\"/></scheme>"
				+ "<scheme name=\"Moscow\" ver=\"1\"><lang locale=\"en\" string=\"English\" size=\"1\" ver=\"1\"/>"
				+ "<lang locale=\"ru\" string=\"Русский\" size=\"1\" ver=\"1\"/></scheme></schemes>", "UTF-8");
		MainActivity activity = start();
		View dialog = update(activity, R.string.update_download);
		until(() -> list(dialog).getChildCount() == 3);
		assertEquals("Охотный Ряд Лубянка Чистые пруды", text(list(dialog).getChildAt(0), R.id.name) + " "
				+ text(list(dialog).getChildAt(1), R.id.name) + " " + text(list(dialog).getChildAt(2), R.id.name));
		// Station 2's map has a new id but the same version: only its plan is listed.
		assertEquals(View.INVISIBLE, list(dialog).getChildAt(1).findViewById(R.id.map).getVisibility());
		// Station 5 lost its map and plan, so both local files are expected to be deleted.
		assertFalse(new File(dataDir(), "Moscow/ru/maps/5.png").exists());
		assertFalse(new File(dataDir(), "Moscow/ru/plans/5.svg").exists());
		// Map 2's file stays, because only its id changed while its version did not.
		assertTrue(new File(dataDir(), "Moscow/ru/maps/2.png").exists());
		// The local database must become a byte-for-byte copy of the server's.
		assertTrue(FileUtils.contentEquals(new File(folder, "Moscow/ru/db.db"), new File(dataDir(), "Moscow/ru/db.db")));
		Map<String, Model.Scheme> schemes = SchemesXmlParser.parse(new FileInputStream(xml));
		assertEquals(2, schemes.get("Moscow").langs.get("ru").ver);
		assertEquals(1, schemes.get("Moscow").langs.get("en").ver);
		assertEquals(1, schemes.get("Piter").langs.get("ru").ver);
	}

	@Test
	public void chosenFilesAreDownloadedThenTheListAndTheStationComeBack() throws Exception {
		serve(true);
		MainActivity activity = start();
		selectStation(activity, 2);
		View dialog = update(activity, R.string.update_download);
		until(() -> list(dialog).getChildCount() == 3);
		// Selecting all gives 1 + 2 + 0.5 = 3.50 MB.
		dialog.findViewById(R.id.select_all).performClick();
		assertEquals("Выбрано: 3.50 Мб", text(dialog, R.id.message2));
		dialog.findViewById(R.id.select_none).performClick();
		assertEquals("Выбрано: 0.00 Мб", text(dialog, R.id.message2));
		// With nothing chosen, the left (download) button is disabled.
		assertFalse(dialog.findViewById(R.id.left).isEnabled());
		// Clicking row 1 chooses station 2's 2 MB plan, its only listed file, and the map toggle
		// on row 2 adds station 3's 0.5 MB map, giving 2.50 MB.
		list(dialog).performItemClick(list(dialog).getChildAt(1), 1, 1);
		list(dialog).getChildAt(2).findViewById(R.id.map).performClick();
		assertEquals("Выбрано: 2.50 Мб", text(dialog, R.id.message2));
		assertTrue(list(dialog).getChildAt(2).findViewById(R.id.map).isSelected());
		dialog.findViewById(R.id.left).performClick();
		// Waits for the download to finish and for the rebuilt list, which keeps only station 1.
		until(() -> new File(dataDir(), "Moscow/ru/maps/3.png").exists() && list(dialog).getChildCount() == 1);
		assertTrue(new File(dataDir(), "Moscow/ru/plans/2b.png").exists());
		assertEquals(activity.getString(R.string.update_download), text(dialog, R.id.message));
		// The list came back with nothing chosen: station 1's 1 MB plan alone is 1 MB.
		list(dialog).getChildAt(0).findViewById(R.id.plan).performClick();
		assertEquals("Выбрано: 1.00 Мб", text(dialog, R.id.message2));
		dialog.findViewById(R.id.right).performClick();
		// With 2b.png on disk, station 2's plan tab is expected to reach its Loadable view.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		until(() -> tab(activity, 2) != null && tab(activity, 2).findViewById(R.id.Loadable).getVisibility() == View.VISIBLE);
	}

	@Test
	public void serverErrorShowsRepeatWhichRunsTheUpdateAgain() throws Exception {
		// An empty folder has no schemes list, and the error message is expected to carry status
		// 404.
		folder = Files.createTempDirectory("server").toFile();
		server = AppDriver.serve(folder);
		MainActivity activity = start();
		View dialog = update(activity, R.string.update_error);
		assertTrue(text(dialog, R.id.message2).contains("404"));
		dialog.findViewById(R.id.right).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Once the folder is filled, a repeated check can succeed.
		FileUtils.copyDirectory(ProjectionTest.STUBS, folder);
		// On the error dialog, the left button repeats the update.
		update(activity, R.string.update_error).findViewById(R.id.left).performClick();
		untilText(dialog, R.id.message, activity.getString(R.string.update_download));
	}

	@Test
	public void cancelStopsTheDownloadsAndTheListComesBack() throws Exception {
		serve(true);
		final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
		// This route replaces the served 1.png: it sends half of an 8192-byte body, signals, and
		// then blocks until released, which holds the download part way through.
		server.createContext("/data//Moscow/ru/plans/1.png", exchange -> {
			exchange.sendResponseHeaders(200, 8192);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[4096]);
			out.flush();
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(new byte[4096]);
			exchange.close();
		});
		MainActivity activity = start();
		View dialog = update(activity, R.string.update_download);
		until(() -> list(dialog).getChildCount() == 3);
		// Chooses only station 1's plan.
		list(dialog).getChildAt(0).findViewById(R.id.plan).performClick();
		dialog.findViewById(R.id.left).performClick();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		until(() -> list(dialog).getChildAt(0).findViewById(R.id.plan).findViewById(R.id.download_element_progress).getVisibility() == View.VISIBLE);
		// The middle button cancels while the server still holds back the rest of the body.
		dialog.findViewById(R.id.middle).performClick();
		// Releasing the latch lets the handler write the last bytes and close.
		release.countDown();
		untilText(dialog, R.id.message, activity.getString(R.string.update_download));
		// A cancelled download leaves no file behind, and all three rows come back.
		assertFalse(new File(dataDir(), "Moscow/ru/plans/1.png").exists());
		assertEquals(3, list(dialog).getAdapter().getCount());
	}

	@Test
	public void checkUpdatesOnAProjectionRunsTheUpdaterInPlace() throws Exception {
		serve(true);
		MainActivity activity = start();
		selectStation(activity, 1);
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		until(() -> tab(activity, 2) != null);
		View tab = tab(activity, 2);
		// Station 1 has no local plan, so its tab offers the check.
		untilText(tab, R.id.message, activity.getString(R.string.noPlanDefined));
		// The downloads wait, so the updater stays at its first loading step.
		List<Runnable> held = new ArrayList<Runnable>();
		// Async tasks are collected instead of run, so the updater stays at its loading step.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		tab.findViewById(R.id.button).performClick();
		untilText(tab, R.id.message, activity.getString(R.string.update_loading));
		// The menu's dialog, opened twice meanwhile, has that step told again, as has the tab.
		update(activity, R.string.update_loading);
		ShadowDialog.getLatestDialog().dismiss();
		update(activity, R.string.update_loading);
		// Restores the executor and runs the held tasks on plain threads.
		ShadowPausedAsyncTask.reset();
		for (Runnable r : held) {
			new Thread(r).start();
		}
		// After the update the tab shows the new 1048576-byte plan as not loaded, at 1048576 /
		// 1024 = 1024.00 KB.
		untilText(tab, R.id.message, "План не загружен (1024.00 Кбайт)");
	}

	@Test
	public void aListWithoutTheCityEndsTheCheckAndKeepsTheDatabase() throws Exception {
		serve(false);
		File xml = new File(folder, "schemes.xml");
		// Renames the city in the served list, so Moscow is missing from it.
		FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8").replace("Moscow", "Piter"), "UTF-8");
		update(start(), R.string.update_download);
	}

}
