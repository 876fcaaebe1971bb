/*
 * Checks a tap against each overlay's bitmap, centred on the overlay's point, and reports only the
 * first overlay hit to a listener.
 */
package com.telvero.me2.widgets;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class MarkersManager
{
	private final BitmapOverlay[] markers;
	private final ClickListener listener;
	
	public MarkersManager(BitmapOverlay[] markers, ClickListener listener)
	{
		this.markers = markers;
		this.listener = listener;
	}
	
	public void onClick(int x, int y)
	{
		if (markers != null && listener != null)
		{
			for (BitmapOverlay o: markers)
			{
				Bitmap b = o.getBitmap();
				if (b == null) continue;
				Point p = o.getCenter();
				int w = b.getWidth() / 2;
				int h = b.getHeight() / 2;
				// For example, a 21x10 bitmap centred at (50,50) gives halves of 10 and 5 and the
				// box (40,45)-(60,55); integer halving drops the odd pixel.
				Rect r = new Rect(p.x - w, p.y - h, p.x + w, p.y + h);
				
				if (r.contains(x, y))
				{
					listener.onClick(o);
					// Stopping here means an earlier marker in the array wins where markers
					// overlap.
					return;
				}
			}
		}
	}
	
	public interface ClickListener
	{
		public void onClick(BitmapOverlay marker);
	}
}
