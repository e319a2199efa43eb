// Stand-in for the Google Maps add-on's GeoPoint (com.google.android.maps). The add-on is a
// renderer and host library that comes with the phone and is not rebuilt here; this stand-in only
// lets the project's code run and shows what the code puts on the map.
package com.google.android.maps;

/**
 * A point on the map in microdegrees (degrees * 1E6).
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
