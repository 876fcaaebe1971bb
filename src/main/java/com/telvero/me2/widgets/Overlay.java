/*
 * Contract for anything that paints itself onto a canvas.
 */
package com.telvero.me2.widgets;

import android.graphics.Canvas;

public interface Overlay
{
	public void draw(Canvas canvas);
}
