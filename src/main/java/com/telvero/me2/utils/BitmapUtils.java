/*
 * Gives back a bitmap that can be drawn on. A mutable one is returned as is; otherwise the
 * original is recycled, so callers must drop it.
 */
package com.telvero.me2.utils;

import android.graphics.Bitmap;

public class BitmapUtils
{
	/**
	 * Returns a mutable copy a Canvas can draw into; the immutable original is recycled.
	 */
	public static Bitmap convertToMutable(Bitmap bitmap)
	{
		if (bitmap.isMutable())
			return bitmap;
		Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		return mutable;
	}
}
