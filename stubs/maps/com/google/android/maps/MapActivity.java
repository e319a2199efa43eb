// Stand-in for the Google Maps add-on's MapActivity (com.google.android.maps). The add-on is a
// renderer and host library that comes with the phone and is not rebuilt here; this stand-in only
// lets the project's code run and shows what the code puts on the map.
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Whether the map currently shows a route.
	 */
	protected abstract boolean isRouteDisplayed();
}
