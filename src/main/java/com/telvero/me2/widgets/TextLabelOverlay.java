/*
 * Draws a fixed string at a fixed point with a given paint.
 */
package com.telvero.me2.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextLabelOverlay implements Overlay
{
	private String text;
	private int x, y;
	private Paint.Align align;
	private Paint paint;
	
	public TextLabelOverlay(String text, int x, int y, Paint paint)
	{
		this.text = text;
		this.x = x;
		this.y = y;
		this.align = paint.getTextAlign();
		this.paint = paint;
	}
	
	public void draw(Canvas canvas)
	{
		// Restores the alignment captured at construction, so later changes to this paint's
		// alignment do not move this label.
		paint.setTextAlign(align);
		canvas.drawText(text, x, y, paint);
	}
}
