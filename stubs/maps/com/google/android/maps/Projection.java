// Stand-in for the Google Maps add-on's Projection (com.google.android.maps). The add-on is a
// renderer and host library that comes with the phone and is not rebuilt here; this stand-in only
// lets the project's code run and shows what the code puts on the map.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between the MapView's pixels and map points, with the view's current centre and zoom.
 *
 * One plain equirectangular projection: at zoom z, 256 * 2^z pixels span 360 degrees, the same
 * scale for longitude and latitude. Pixel (width / 2, height / 2) (integer division) is the map
 * centre; x grows with longitude, y grows as latitude falls.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * The map point under pixel (x, y) of the map view.
	 */
	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getMapCenter();
		double microdegreesPerPixel = mapView.microdegreesPerPixel();
		int dx = x - mapView.getWidth() / 2;
		int dy = y - mapView.getHeight() / 2;
		return new GeoPoint(
				(int) Math.round(center.getLatitudeE6() - dy * microdegreesPerPixel),
				(int) Math.round(center.getLongitudeE6() + dx * microdegreesPerPixel));
	}

	/**
	 * The pixel of the map view at this map point, written into out (a new Point when null).
	 */
	Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.getMapCenter();
		double microdegreesPerPixel = mapView.microdegreesPerPixel();
		out.x = mapView.getWidth() / 2
				+ (int) Math.round((point.getLongitudeE6() - center.getLongitudeE6()) / microdegreesPerPixel);
		out.y = mapView.getHeight() / 2
				- (int) Math.round((point.getLatitudeE6() - center.getLatitudeE6()) / microdegreesPerPixel);
		return out;
	}
}
