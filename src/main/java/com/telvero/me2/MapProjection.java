/*
 * A Projection for a station's map that passes the map-specific message strings.
 */
package com.telvero.me2;

import android.widget.ImageView;

public class MapProjection extends Projection {

	public MapProjection(MainActivity.Application application, ImageView imageView, ImageReadyListener listener) {
		super(application, R.string.noMapDefined, R.string.noMapLoaded, imageView, listener);
	}

}
