package com.telvero.me2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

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
		HttpServer server = DataServer.start(new File("stubs/data"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View scheme = activity.findViewById(R.id.schemeImage);
		while (scheme.getVisibility() != View.VISIBLE) {
			idle();
		}
		idle();
		shot(activity, "target/start-scheme.png");
		float[] label = { 215, 125 };
		((android.widget.ImageView) scheme).getImageMatrix().mapPoints(label);
		long t = SystemClock.uptimeMillis();
		scheme.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, label[0], label[1], 0));
		scheme.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, label[0], label[1], 0));
		for (int i = 0; i < 50; i++) {
			idle();
		}
		shot(activity, "target/start-station.png");
		// The plan of the station is not bundled: Load fetches it from the stand-in.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		View plan = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.plan).toUpperCase()).getView();
		plan.findViewById(R.id.button).performClick();
		while (plan.findViewById(R.id.Loadable).getVisibility() != View.VISIBLE) {
			idle();
		}
		shot(activity, "target/start-plan.png");
		server.stop(0);
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void shot(MainActivity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + new File(path).getAbsolutePath());
	}

}
