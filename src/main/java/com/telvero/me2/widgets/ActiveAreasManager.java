/*
 * Reports a tap to a listener once for every rectangle that contains it, passing the map key that
 * owns that rectangle.
 */
package com.telvero.me2.widgets;

import android.graphics.Rect;

import java.util.Map;

public class ActiveAreasManager
{
	private final Map<Object, Rect[]> activeAreas;
	private final ClickListener listener;
	
	public ActiveAreasManager(Map<Object, Rect[]> activeAreas, ClickListener listener)
	{
		this.activeAreas = activeAreas;
		this.listener = listener;
	}
	
	public void onClick(int x, int y)
	{
		if (activeAreas != null && listener != null) for (Map.Entry<Object, Rect[]> e: activeAreas.entrySet())
		{
			// There is no early exit, so a key is reported once per containing rectangle, and
			// every key with a hit is reported.
			for (Rect r: e.getValue())
				if (r != null && r.contains(x, y)) listener.onClick(e.getKey());
		}
	}
	
	public interface ClickListener
	{
		public void onClick(Object data);
	}
}
