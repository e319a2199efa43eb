/*
 * Holds the markers for one map screen and sends a tap on a marker to the popup of MapListing or
 * MapDetail, chosen by the type given at construction. addOverlay and clearOverlay change the
 * backing list and then call populate(), which reads the list back through size() and
 * createItem(i).
 */
package drawable;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import fli069.com.mumbaikar.common.MapDetail;
import fli069.com.mumbaikar.common.MapListing;

import java.util.ArrayList;

/**
 * Markers of the map screens. type "listing" (MapListing) or "details" (MapDetail) selects whose
 * popup a tap on a marker opens.
 */
public class MapOverlays extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private String type;

	public MapOverlays(Drawable defaultMarker, String type) {
		// boundCenterBottom anchors the marker image by its bottom centre, so its tip sits on
		// the point.
		super(boundCenterBottom(defaultMarker));
		this.type = type;
	}

	public void clearOverlay() {
		mOverlays.clear();
		// No focused index may point into the emptied list.
		setLastFocusedIndex(-1);
		// populate() follows every change, so the cleared markers are no longer drawn or tapped.
		populate();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		// populate() asks for each index from 0 to size() - 1, so the list order is the index
		// order that onTap later receives.
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		// getItem reads the items of the last populate(), the ones on the map.
		OverlayItem item = getItem(index);
		if ("listing".equals(type)) {
			MapListing.setPopup(item);
			return true;
		} else if ("details".equals(type)) {
			MapDetail.setPopup(item);
			return true;
		}
		// Any other type, null included, opens no popup and returns false, so the tap is not
		// consumed.
		return false;
	}

}
