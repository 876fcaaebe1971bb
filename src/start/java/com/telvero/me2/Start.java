/*
 * Runs the app end to end under Robolectric, with downloads proxied to a DataServer that serves
 * stubs/data. Screenshots of the steps are saved as PNG files under target. After each tap or tab
 * switch, an AppDriver wait lets posted work and background loads finish before the shot is taken.
 */
package com.telvero.me2;

import android.graphics.Bitmap;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static com.telvero.me2.AppDriver.*;

/**
 * Starts the app as a user does: MainActivity under Robolectric, its downloads going to the data
 * server stand-in that serves stubs/data. Writes the scheme tab to target/start-scheme.png, taps
 * the label of station 2 and writes the screen it shows to target/start-station.png, then loads
 * the station's plan and writes target/start-plan.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		HttpServer server = serve(new File("stubs/data"));
		MainActivity activity = AppDriver.start();
		shot(activity, "target/start-scheme.png");
		// Coordinates are in the scheme bitmap; tapBitmap maps them through the image matrix.
		tapBitmap(activity.findViewById(R.id.schemeImage), 215, 125);
		// Tab 1 is the map; its fragment exists only once the tab is opened, hence the null check
		// before reading its view.
		until(() -> tab(activity, 1) != null && tab(activity, 1).findViewById(R.id.Loadable).getVisibility() == View.VISIBLE);
		shot(activity, "target/start-station.png");
		// The plan of the station is not bundled: Load fetches it from the stand-in.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		until(() -> tab(activity, 2) != null);
		View plan = tab(activity, 2);
		untilText(plan, R.id.message, "План не загружен");
		plan.findViewById(R.id.button).performClick();
		until(() -> plan.findViewById(R.id.Loadable).getVisibility() == View.VISIBLE);
		shot(activity, "target/start-plan.png");
		// The proxy properties set by serve stay set after the server stops.
		server.stop(0);
	}

	private static void shot(MainActivity activity, String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		// PNG is lossless, so the quality value 100 has no effect.
		screen(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + new File(path).getAbsolutePath());
	}

}
