// Stand-in for the Google Maps add-on's MapController (com.google.android.maps). The add-on is a
// renderer and host library that comes with the phone and is not rebuilt here; this stand-in only
// lets the project's code run and shows what the code puts on the map.
package com.google.android.maps;

/**
 * Moves and zooms its MapView. Changes take effect at once (no animation) and redraw the map.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Sets the zoom level, kept within 1..21, and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		return mapView.setZoomLevel(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		mapView.setMapCenter(point);
	}

	/**
	 * Centres the map on the point at once.
	 */
	public void animateTo(GeoPoint point) {
		// The add-on scrolls to the point with an animation; this stub sets the centre in one
		// step.
		mapView.setMapCenter(point);
	}
}
