/*
 * Overlay base that asks its subclass for a bitmap and a centre point on every draw and paints the
 * bitmap with its middle on that point; if either is null, nothing is drawn.
 */
package com.telvero.me2.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

/**
 * Overlay that draws a bitmap centred on a point of the image.
 */
public abstract class BitmapOverlay implements Overlay
{
	public abstract Point getCenter();

	public abstract Bitmap getBitmap();

	public void draw(Canvas canvas)
	{
		Bitmap b = getBitmap();
		Point p = getCenter();
		// Integer halving: a 5-pixel-wide bitmap at x 100 starts at 98, so the odd pixel falls on
		// the right.
		if (b != null && p != null)
			canvas.drawBitmap(b, p.x - b.getWidth() / 2, p.y - b.getHeight() / 2, null);
	}
}
