/*
 * Tests the map screens: MapListing for a directory listing, MapDetail for one record, and
 * MapGetLocation for picking a point. Markers are found as the first ItemizedOverlay on the
 * MapView. Positions are compared as integer millionths of a degree, and taps are sent as raw down
 * and up touch events. One test changes the static centre, range and zoom that DirectoryListing
 * and MapListing share across screens, and puts them back in a finally block so later tests start
 * from the usual values.
 */
package fli069.com.mumbaikar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.directory.DirectoryDetail;
import fli069.com.mumbaikar.directory.DirectoryListing;

import host.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {

	@Test
	public void showOnMapMarksTheListingAndAMarkerOpensItsRecord() {
		DirectoryListing list = directory();
		ArrayAdapter<String> rows = (ArrayAdapter<String>) list.getListAdapter();
		shadowOf(list).clickMenuItem(3);
		MapListing map = App.follow(list, MapListing.class);
		App.text(map);
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// The map must show one marker per listing row.
		assertEquals(rows.getCount(), markers(mapView).size());

		// Before its first reload the map is centred on the listing's last record.
		String last = rows.getItem(rows.getCount() - 1);
		// The tap lands just above the map centre, where the centred record's marker is expected.
		tap(mapView, mapView.getWidth() / 2, mapView.getHeight() / 2 - 1);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(last, ((TextView) popup.findViewById(R.id.rowTitle)).getText().toString());
		assertEquals("More details", popup.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The popup's positive button opens that record's DirectoryDetail.
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(App.text(App.follow(map, DirectoryDetail.class)).contains(last));
	}

	@Test
	public void locateMeThenReloadAroundTheCentreAndListThatArea() {
		// The statics this test changes are saved so the finally block can restore them.
		double latitude = DirectoryListing.centerLatitude, longitude = DirectoryListing.centerLongitude;
		int range = DirectoryListing.distanceRange;
		try {
			DirectoryListing list = directory();
			shadowOf(list).clickMenuItem(3);
			MapListing map = App.follow(list, MapListing.class);
			App.text(map);
			MapView mapView = (MapView) map.findViewById(R.id.mapview);

			// The device stands at Mahim Fort Walkway.
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(19.0425);
			here.setLongitude(72.8385);
			here.setTime(System.currentTimeMillis());
			here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			// The simulated fix and then item 3 must recentre the map exactly on it at
			// millionth-degree precision.
			shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			shadowOf(map).clickMenuItem(3);
			assertEquals(at(19.0425, 72.8385), at(mapView.getMapCenter()));

			// Menu.FIRST + 3 reloads markers around the current centre, and only one record lies
			// within range there.
			shadowOf(map).clickMenuItem(Menu.FIRST + 3);
			ItemizedOverlay<?> markers = markers(mapView);
			assertEquals(1, markers.size());
			assertEquals("Mahim Fort Walkway", ((OverlayItem) markers.getItem(0)).getTitle());

			// Menu.FIRST + 4 opens a DirectoryListing limited to the same area, which leaves out
			// records outside it.
			shadowOf(map).clickMenuItem(Menu.FIRST + 4);
			String shown = App.text(App.follow(map, DirectoryListing.class));
			assertTrue(shown, shown.contains("Mahim Fort Walkway"));
			assertFalse(shown, shown.contains("Sagar Kinara Hall & Restaurant"));
		} finally {
			DirectoryListing.centerLatitude = latitude;
			DirectoryListing.centerLongitude = longitude;
			DirectoryListing.distanceRange = range;
			// zoomLevel was not saved above, so it is reset to 11 directly.
			MapListing.zoomLevel = 11;
		}
	}

	@Test
	public void showOnMapOfADetailMarksThatRecord() {
		DirectoryListing list = directory();
		int row = ((ArrayAdapter<String>) list.getListAdapter()).getPosition("Sagar Kinara Hall & Restaurant") + 1;
		list.getListView().performItemClick(null, row, row);
		DirectoryDetail detail = App.follow(list, DirectoryDetail.class);
		detail.findViewById(R.id.btn_showOnMap).performClick();
		MapDetail map = App.follow(detail, MapDetail.class);
		App.text(map);
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		ItemizedOverlay<?> markers = markers(mapView);
		assertEquals(1, markers.size());
		OverlayItem marker = (OverlayItem) markers.getItem(0);
		assertEquals("Sagar Kinara Hall & Restaurant", marker.getTitle());
		// Both the marker and the map centre must sit on the record's own coordinates.
		assertEquals(at(19.0138, 72.8225), at(marker.getPoint()));
		assertEquals(at(19.0138, 72.8225), at(mapView.getMapCenter()));

		tap(mapView, mapView.getWidth() / 2, mapView.getHeight() / 2 - 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// From MapDetail the popup button also starts DirectoryDetail.
		assertEquals(DirectoryDetail.class.getName(), App.nextStarted(map).getComponent().getClassName());
	}

	@Test
	public void draggingThePickerMapKeepsTheTappedPoint() {
		MapGetLocation picker = App.open(MapGetLocation.class, new Intent(App.start(), MapGetLocation.class));
		App.text(picker);
		MapView mapView = (MapView) picker.findViewById(R.id.mapview);
		int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
		// The projection is read before the drag moves the map, so tapped is the geographic point
		// under the tap.
		GeoPoint tapped = mapView.getProjection().fromPixels(x + 60, y - 40);
		tap(mapView, x + 60, y - 40);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The drag shifts the map, but the picked point must stay the tapped geographic point and
		// not follow the pixel.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x - 100, y + 80, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x - 100, y + 80, 0));
		// myGeoPoint is static on MapGetLocation, so the picker's choice is read directly.
		assertEquals(at(tapped), at(MapGetLocation.myGeoPoint));
	}

	/** The Directory tab's "all of this category" listing. */
	private static DirectoryListing directory() {
		Mumbaikar home = App.start();
		Activity categories = home.getLocalActivityManager().getCurrentActivity();
		App.text(home);
		((CategoryListing) categories).getListView().performItemClick(null, 0, 0);
		return App.follow(categories, DirectoryListing.class);
	}

	private static ItemizedOverlay<?> markers(MapView mapView) {
		// Non-itemized overlays are skipped; the first itemized one is taken as the markers.
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof ItemizedOverlay) {
				return (ItemizedOverlay<?>) overlay;
			}
		}
		throw new AssertionError("no markers on the map");
	}

	private static String at(double latitude, double longitude) {
		// Degrees are scaled to millionths and truncated toward zero, matching the integer E6 form
		// a GeoPoint stores, so 19.0138 becomes about 19013800.
		return (int) (latitude * 1E6) + "," + (int) (longitude * 1E6);
	}

	private static String at(GeoPoint point) {
		return point.getLatitudeE6() + "," + point.getLongitudeE6();
	}

	private static void tap(MapView mapView, int x, int y) {
		// Down and up share one down time and are 50 ms apart, well under the usual long-press
		// timeout, so the map sees a tap.
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
