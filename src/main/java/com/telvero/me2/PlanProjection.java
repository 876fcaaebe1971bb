/*
 * A Projection for a station's plan that passes the plan-specific message strings.
 */
package com.telvero.me2;

import android.widget.ImageView;

public class PlanProjection extends Projection {

	public PlanProjection(MainActivity.Application application, ImageView imageView, ImageReadyListener listener) {
		super(application, R.string.noPlanDefined, R.string.noPlanLoaded, imageView, listener);
	}

}
