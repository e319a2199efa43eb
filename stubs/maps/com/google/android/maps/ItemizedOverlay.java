// Stand-in for the Google Maps add-on's ItemizedOverlay (com.google.android.maps). The add-on is a
// renderer and host library that comes with the phone and is not rebuilt here; this stand-in only
// lets the project's code run and shows what the code puts on the map.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of markers, one per item. The subclass gives size() and createItem(i) and calls
 * populate() after every change; the markers drawn and tapped are the items read by the last
 * populate().
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the marker's bounds to its intrinsic size with its bottom centre at (0, 0), so the
	 * marker's tip sits on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = Math.max(0, marker.getIntrinsicWidth());
		int height = Math.max(0, marker.getIntrinsicHeight());
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	/**
	 * Re-reads size() and createItem(i) for every i.
	 */
	protected final void populate() {
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * The item at this index as read by the last populate().
	 */
	public Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	/**
	 * Called by MapView when a tap falls on the marker of the item at this index. Returning true
	 * consumes the tap.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Draws the default marker, with the bounds it was given, at each item's point.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// With shadow true this stub draws nothing, unlike the add-on, which draws a flattened
		// shadow of each marker in that pass.
		if (shadow || defaultMarker == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point pixel = new Point();
		for (Item item : new ArrayList<Item>(items)) {
			projection.toPixels(item.getPoint(), pixel);
			canvas.save();
			canvas.translate(pixel.x, pixel.y);
			// Every item gets defaultMarker here; the add-on draws an item's own marker where one
			// is set.
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * The index of the topmost item whose marker bounds, moved to the item's point, hold pixel
	 * (x, y) of the map view, or -1.
	 */
	int hitTest(int x, int y, MapView mapView) {
		if (defaultMarker == null) {
			return -1;
		}
		Rect bounds = defaultMarker.getBounds();
		Projection projection = mapView.getProjection();
		Point pixel = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			projection.toPixels(items.get(i).getPoint(), pixel);
			if (bounds.contains(x - pixel.x, y - pixel.y)) {
				return i;
			}
		}
		return -1;
	}
}
