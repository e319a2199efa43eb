// Stand-in for the Google Maps add-on's MapView (com.google.android.maps). The add-on is a
// renderer and host library that comes with the phone and is not rebuilt here; this stand-in only
// lets the project's code run and shows what the code puts on the map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The map. It draws a plain background (no tiles) and its overlays over it, hands every touch to
 * its overlays, and a tap (ACTION_UP) that falls on a marker of an ItemizedOverlay to that
 * overlay's onTap(index). Pixels and map points are related by getProjection(): at zoom z,
 * 256 * 2^z pixels span 360 degrees, and the view's centre pixel is getMapCenter().
 */
public class MapView extends FrameLayout {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int MAP_COLOR = 0xFFEAE6DC;
	private static final int SATELLITE_COLOR = 0xFF3B4A3A;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;
	private boolean satellite;
	private boolean builtInZoomControls;

	public MapView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	/**
	 * Neither constructor needs an API key or a MapActivity context here, while the add-on's
	 * MapView refuses to be built without them.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/**
	 * Only recorded: the stand-in draws no zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	/**
	 * Switches the background between the map colour and a darker satellite colour.
	 */
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/**
	 * The live list of overlays, drawn in this order; touches go to them last first.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * The longitude the view's width spans, in microdegrees (0 while the view has no size).
	 */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * microdegreesPerPixel());
	}

	public Projection getProjection() {
		return projection;
	}

	double microdegreesPerPixel() {
		return 360E6 / (256.0 * (1L << zoomLevel));
	}

	int setZoomLevel(int zoomLevel) {
		this.zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return this.zoomLevel;
	}

	void setMapCenter(GeoPoint center) {
		this.center = new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> current = new ArrayList<Overlay>(overlays);
		boolean consumed = false;
		for (int i = current.size() - 1; i >= 0 && !consumed; i--) {
			consumed = current.get(i).onTouchEvent(event, this);
		}
		if (!consumed && event.getActionMasked() == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			for (int i = current.size() - 1; i >= 0; i--) {
				if (current.get(i) instanceof ItemizedOverlay) {
					ItemizedOverlay<?> itemized = (ItemizedOverlay<?>) current.get(i);
					int index = itemized.hitTest(x, y, this);
					if (index >= 0 && itemized.onTap(index)) {
						break;
					}
				}
			}
		}
		invalidate();
		return true;
	}
}
