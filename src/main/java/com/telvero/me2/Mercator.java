/*
 * Converts between latitude/longitude and Web Mercator pixels on a 256-pixel square world.
 * fromLatLngToPoint returns {x, y} and fromPointToLatLng returns {lat, lng}.
 */
package com.telvero.me2;

public class Mercator {

	// Web Mercator projection onto a square world of MERCATOR_RANGE pixels.
	private static final double MERCATOR_RANGE = 256;

	private static final double pixelsPerLonDegree = MERCATOR_RANGE / 360;
	private static final double[] pixelOrigin = new double[] { MERCATOR_RANGE / 2, MERCATOR_RANGE / 2 };
	private static final double pixelsPerLonRadian = MERCATOR_RANGE / (2 * Math.PI);

	public static double[] fromLatLngToPoint(double lat, double lng) {
		// Clamping the sine to ±0.9999 keeps the log finite near the poles. For example, lat 0 and
		// lng 180 give (256, 128).
		double siny = Math.min(Math.max(Math.sin(Math.toRadians(lat)), -0.9999), 0.9999);
		return new double[] { pixelOrigin[0] + lng * pixelsPerLonDegree, pixelOrigin[1] + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerLonRadian };
	}

	public static double[] fromPointToLatLng(int x, int y) {
		return new double[] { Math.toDegrees(2 * Math.atan(Math.exp((y-pixelOrigin[1])/-pixelsPerLonRadian)) - Math.PI / 2), (x-pixelOrigin[0])/ pixelsPerLonDegree };
	}
}
