/*
 * Keeps exit markers for two linked views, each set stored under its own key and tagged with the
 * key of the other set. A click on a marker whose exit has a link finds the linked marker by index
 * in the other set. It highlights both markers with the second bitmap and reports the linked
 * marker's key and point to the SelectionListener.
 */
package com.telvero.me2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.telvero.me2.widgets.BitmapOverlay;
import com.telvero.me2.widgets.Overlay;

import java.util.HashMap;
import java.util.Map;

public class ExitsManager {

	private static Bitmap bmExit1;
	private static Bitmap bmExit2;

	/**
	 * markers maps a set's own key to its markers. current maps a marker's tag key to the one
	 * marker highlighted under that key, so selecting another marker restores the previous one to
	 * the first bitmap.
	 */
	private Map<Object,Marker[]> markers = new HashMap<Object,Marker[]>();
	private Map<Object,Marker> current = new HashMap<Object,Marker>();
	private final SelectionListener listener;
	
	public ExitsManager(Context context, SelectionListener listener) {
		bmExit1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.exit);
		bmExit2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.exit2);
		this.listener = listener;
	}

	public Overlay[] assign(Object myKey, Object linksKey, Model.Exit[] exits) {
		Marker[] ms = new Marker[exits.length];
		for (int i = 0; i < exits.length; i++) {
			ms[i] = new Marker();
			ms[i].key = linksKey;
			ms[i].exit = exits[i];
			ms[i].bitmap = bmExit1;
		}
		markers.put(myKey, ms);
		return ms;
	}

	public void onClick(Overlay o) {
		Model.Exit exit = ((Marker)o).exit;
		if (exit.link >= 0) {
			selectMarker((Marker)o);
			// For example, a map marker tagged "plan" with link 2 resolves to
			// markers.get("plan")[2]. This throws if that set was never assigned or the link is
			// out of range.
			Marker marker = markers.get(((Marker)o).key)[exit.link];
			selectMarker(marker);
			listener.onSelect(marker.key, marker.exit.p);
		}
	}
	
	private void selectMarker(Marker marker) {
		Marker cur = current.get(marker.key);
		if (cur != null) {
			cur.bitmap = bmExit1;
		}
		current.put(marker.key, marker);
		marker.bitmap = bmExit2;
	}

	private class Marker extends BitmapOverlay {

		private Bitmap bitmap;
		private Object key;
		private Model.Exit exit;
		
		@Override
		public Point getCenter() {
			return exit.p;
		}

		@Override
		public Bitmap getBitmap() {
			return bitmap;
		}
		
	}

	public static abstract class SelectionListener {
		public abstract void onSelect(Object key, Point position);
	}
	
}
