// Stand-in for the Google Maps add-on's MyLocationOverlay (com.google.android.maps). The add-on is
// a renderer and host library that comes with the phone and is not rebuilt here; this stand-in
// only lets the project's code run and shows what the code puts on the map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own position, read from the location service's last known location of the enabled
 * providers. Once enabled it draws a dot there.
 */
public class MyLocationOverlay extends Overlay {
	private final MapView mapView;
	private final LocationManager locationManager;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private LocationListener firstFixListener;
	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Starts showing the position. Returns whether any location provider is enabled.
	 */
	public boolean enableMyLocation() {
		enabled = true;
		mapView.invalidate();
		// No listener is registered here, so the dot follows only the last known location, while
		// the add-on requests live updates from the providers.
		return !locationManager.getProviders(true).isEmpty();
	}

	/**
	 * Runs the runnable on the calling thread at once when a location is known, and returns true;
	 * otherwise runs it on the main thread when the first location arrives from an enabled
	 * provider, and returns false.
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		if (getMyLocation() != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		if (firstFixListener == null) {
			firstFixListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					locationManager.removeUpdates(this);
					firstFixListener = null;
					List<Runnable> runnables = new ArrayList<Runnable>(firstFixRunnables);
					firstFixRunnables.clear();
					for (Runnable waiting : runnables) {
						waiting.run();
					}
				}
			};
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 0L, 0f, firstFixListener,
						Looper.getMainLooper());
			}
		}
		return false;
	}

	/**
	 * The newest last known location of the enabled providers, or null when there is none.
	 */
	public GeoPoint getMyLocation() {
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		if (newest == null) {
			return null;
		}
		return new GeoPoint((int) (newest.getLatitude() * 1E6), (int) (newest.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || !enabled) {
			return;
		}
		GeoPoint myLocation = getMyLocation();
		if (myLocation == null) {
			return;
		}
		Point pixel = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF2A6FDB);
		// Only a fixed 7-pixel dot is drawn; the add-on also draws a circle for the fix's accuracy
		// around it.
		canvas.drawCircle(pixel.x, pixel.y, 7, paint);
	}
}
