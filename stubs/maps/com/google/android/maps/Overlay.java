// Stand-in for the Google Maps add-on's Overlay (com.google.android.maps). The add-on is a
// renderer and host library that comes with the phone and is not rebuilt here; this stand-in only
// lets the project's code run and shows what the code puts on the map.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn on a MapView and given its touches. MapView keeps them in getOverlays().
 */
public abstract class Overlay {

	/**
	 * Draws this overlay on the map. The stand-in's MapView calls it once per frame, in the order
	 * of getOverlays(), with shadow false.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Gets every touch on the map, with the event's coordinates in the MapView's pixels. Returning
	 * true consumes the event.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
