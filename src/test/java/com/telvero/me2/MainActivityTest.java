/*
 * Robolectric tests of MainActivity through AppDriver. Each test starts the activity, then acts on
 * its views with synthetic touches, menu clicks or edited data files. It checks the action bar,
 * the drawn pixels and the files in the data folder. Some tests edit the copied data before start
 * to see how the scheme build reacts.
 */
package com.telvero.me2;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvero.me2.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static com.telvero.me2.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the scheme, selecting a station, pan and zoom, and the setup dialog, as a user runs
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	@Test
	public void startCopiesTheBundledDataAndBuildsThreeTabs() throws Exception {
		MainActivity activity = start();
		// start has copied the bundled data into dataDir by the time the scheme is built.
		assertTrue(new File(dataDir(), "schemes.xml").isFile());
		assertTrue(new File(dataDir(), "Moscow/ru/maps/2.png").isFile());
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Схема Карта План", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText() + " " + bar.getTabAt(2).getText());
		assertEquals(activity.getString(R.string.select_station), bar.getTitle());
	}

	@Test
	public void schemeDrawsLabelBoxesInTheIniFontAndTapsReachOnlyTouchAreas() throws Exception {
		MainActivity activity = start();
		View scheme = activity.findViewById(R.id.schemeImage);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) scheme).getDrawable()).getBitmap();
		// Station 1's label "Охотный Ряд" at x1=72, y1=128: its box spans the text measured in
		// scheme.ini's font, from x1 - dx1.
		Paint paint = new Paint();
		// The same typeface and size as the label font, so b.width() is the drawn label's width.
		paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		paint.setTextSize(14);
		Rect b = new Rect();
		paint.getTextBounds("Охотный Ряд", 0, 11, b);
		// The box starts at x1 72 less 2, so its right edge is 70 plus the measured width.
		int right = 70 + b.width();
		// Two pixels inside the right edge on row 116 is the box; two pixels outside is the
		// background colour.
		assertTrue(Color.blue(bitmap.getPixel(right - 2, 116)) < 200);
		assertEquals(Color.rgb(250, 250, 245), bitmap.getPixel(right + 2, 116));

		// (150, 180) lies in no touch area, so the title keeps its prompt.
		tapBitmap(scheme, 150, 180);
		// Runs anything the tap posted before the title is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.select_station), activity.getSupportActionBar().getTitle());
		selectStation(activity, 5);
		assertEquals("Новокузнецкая", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void tapOnALabelSelectsTheStation() throws Exception {
		MainActivity activity = start();
		View scheme = activity.findViewById(R.id.schemeImage);
		View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		// Before a selection the bar has no pixel of this exact colour; tapping the label adds it
		// to the bar and adds another colour to the scheme.
		assertFalse(hasColor(screen(bar), 0xFFE42313));
		tapBitmap(scheme, 215, 125);
		assertEquals("Лубянка", activity.getSupportActionBar().getTitle());
		// Selecting a station switches to tab 1, the map.
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(hasColor(screen(bar), 0xFFE42313));
		assertTrue(hasColor(screen(scheme), 0xFF1565C0));
	}

	@Test
	public void brokenDataShowsTheFailureMessage() throws Exception {
		// The data is copied first and then broken, so the activity starts without scheme.ini.
		FileUtils.copyAssetFolder(RuntimeEnvironment.getApplication(), "data", dataDir());
		assertTrue(new File(dataDir(), "Moscow/scheme.ini").delete());
		MainActivity activity = start();
		assertEquals(activity.getString(R.string.scheme_build_failed), ((TextView) activity.findViewById(R.id.scheme_message)).getText());
		assertEquals(View.GONE, activity.findViewById(R.id.scheme_progress).getVisibility());
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.schemeImage).getVisibility());
		// The same for a scheme image that does not load.
		FileUtils.copyAssetFolder(RuntimeEnvironment.getApplication(), "data", dataDir());
		assertTrue(new File(dataDir(), "Moscow/scheme.png").delete());
		activity = start();
		assertEquals(activity.getString(R.string.scheme_build_failed), ((TextView) activity.findViewById(R.id.scheme_message)).getText());
	}

	@Test
	public void aLabelOfMoreLinesThanItsNameHasWordsTakesOneLineAWord() throws Exception {
		FileUtils.copyAssetFolder(RuntimeEnvironment.getApplication(), "data", dataDir());
		File ini = new File(dataDir(), "Moscow/scheme.ini");
		String text = new String(Files.readAllBytes(ini.toPath()), "UTF-8");
		// Only the last number of station 2's entry changes, from 0 to 8; a tap at (215, 125) must
		// still select the station.
		Files.write(ini.toPath(), text.replace("2=220 100 212 128 0", "2=220 100 212 128 8").getBytes("UTF-8"));
		MainActivity activity = start();
		tapBitmap(activity.findViewById(R.id.schemeImage), 215, 125);
		assertEquals("Лубянка", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void pinchAndDragMoveTheSchemeAndTapsStillFindStations() throws Exception {
		final MainActivity activity = start();
		ImageView scheme = (ImageView) activity.findViewById(R.id.schemeImage);
		float[] before = new float[9], after = new float[9];
		scheme.getImageMatrix().getValues(before);
		// Two fingers from 40 to 120 pixels apart triple the zoom.
		scheme.dispatchTouchEvent(two(MotionEvent.ACTION_DOWN, 100, 100, 100, 100));
		// Pointer index 1 goes down 40 pixels to the right of pointer 0.
		scheme.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 100));
		// The fingers are now 120 apart with the midpoint still at x 120, so the scale grows by
		// 120 / 40 = 3.
		scheme.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, 60, 100, 180, 100));
		// Lifting index 1 leaves pointer 0 at (60, 100) as the next reference for dragging.
		scheme.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 180, 100));
		touch(scheme, MotionEvent.ACTION_UP, 60, 100);
		scheme.getImageMatrix().getValues(after);
		// Index 0 is MSCALE_X.
		assertEquals(3 * before[0], after[0], 0.01);
		// A pinch sets moved, so ACTION_UP performs no click.
		assertEquals(activity.getString(R.string.select_station), activity.getSupportActionBar().getTitle());
		// A drag moves the image and is no tap.
		touch(scheme, MotionEvent.ACTION_DOWN, 200, 200);
		// The test relies on hypot(50, 30) ≈ 58 passing the touch slop, so this first move already
		// translates by −50, −30.
		touch(scheme, MotionEvent.ACTION_MOVE, 150, 170);
		touch(scheme, MotionEvent.ACTION_UP, 150, 170);
		scheme.getImageMatrix().getValues(before);
		// Index 2 is MTRANS_X; the assertion requires bounded to add no horizontal shift to the
		// zoomed image.
		assertEquals(after[2] - 50, before[2], 0.01);
		assertEquals(activity.getString(R.string.select_station), activity.getSupportActionBar().getTitle());
		// tapBitmap maps through the current matrix, so dots are still found after the zoom and
		// drag.
		selectStation(activity, 4);
		assertEquals("Театральная", activity.getSupportActionBar().getTitle());
	}

	private static MotionEvent two(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		properties[1].id = 1;
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		// ACTION_DOWN carries only the first pointer; every other action carries both.
		int n = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		// downTime and eventTime 0, precision 1, every other field 0.
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void setupListsTheLocalSchemesWithTheCurrentOneMarked() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.action_setup);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first item must be the current scheme's line; 0.03 comes from SetupDialog's
		// byte-to-megabyte rounding.
		String item = (String) dialog.getListView().getAdapter().getItem(0);
		assertTrue(item, item.startsWith("✓ Moscow: Русский, 0.03 Мб, версия 1"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs anything the click posted before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

}
