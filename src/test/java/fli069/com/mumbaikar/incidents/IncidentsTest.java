/*
 * Covers the incidents tab: the listing, the detail, map views of an incident, and posting a
 * report through IncidentPost. Posting goes through the form's fields, the gallery and map
 * pickers, the date and time dialogs, and a login dialog. The result is then checked by querying
 * the server directly with server, find and photo. The public helpers listing, postForm and login
 * give the path to the form and the post in that order. Wrong input and a refused login must leave
 * the server's incident total unchanged.
 */
package fli069.com.mumbaikar.incidents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.CategoryListing;
import fli069.com.mumbaikar.common.MapDetail;
import fli069.com.mumbaikar.common.MapGetLocation;
import fli069.com.mumbaikar.common.MapListing;

import host.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncidentsTest {
	/**
	 * Row positions in the incidents tab's category list: 0 opens every incident, and 3 opens the
	 * noise category.
	 */
	public static final int ALL = 0, NOISE = 3;

	@Test
	public void incidentsTabListsIncidentsOpensDetailAndMaps() {
		IncidentListing listing = listing(App.start(), ALL);
		String shown = App.text(listing);
		assertTrue(shown, shown.contains("Deep pothole on Sea Face Road") && shown.contains("Loudspeakers after midnight"));
		// Menu.FIRST + 2 on the listing starts MapListing with type i.
		shadowOf(listing).clickMenuItem(Menu.FIRST + 2);
		Intent map = App.nextStarted(listing);
		assertEquals(MapListing.class.getName(), map.getComponent().getClassName());
		assertEquals("i", map.getStringExtra("type"));

		click(listing, App.row(listing.getListView(), "Signal dark at Station Road junction"));
		IncidentDetail detail = App.follow(listing, IncidentDetail.class);
		shown = App.text(detail);
		assertTrue(shown, shown.contains("Signal dark at Station Road junction"));
		assertTrue(shown, shown.contains("The traffic lights at the junction have been dark since the afternoon."));
		assertTrue(shown, shown.contains("Dec 15, 2026 04:30 PM"));
		detail.findViewById(R.id.btn_showOnMap).performClick();
		MapDetail onMap = App.follow(detail, MapDetail.class);
		assertEquals("i", MapDetail.type);
		// The MapView centres on the incident. 19.0183 degrees becomes microdegrees by multiplying
		// by 1e6 and truncating to int, the unit getLatitudeE6 returns.
		assertEquals((int) (19.0183 * 1e6), ((MapView) onMap.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6());
		assertTrue(App.text(App.restoredInNewProcess(detail, "contentDetails", "contentId")).contains("Signal dark at Station Road junction"));
	}

	@Test
	public void reportsIncidentWithOwnLocationGalleryPhotoDateTimeAfterLogin() throws Exception {
		Mumbaikar home = App.start();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(19.076);
		here.setLongitude(72.875);
		// Setting the GPS last-known fix before the form opens lets the form fill
		// where-it-happened from it as "lat,lng".
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		IncidentPost post = postForm(listing(home, NOISE));
		assertTrue(App.text(post).contains("Noise"));
		assertEquals("19.076,72.875", text(post, R.id.txtWhereHappened));
		// nanoTime makes the description unique, since earlier posts on the server are not removed
		// here; find later matches this summary exactly.
		String description = "Band playing past two at the wedding hall " + System.nanoTime();
		((EditText) post.findViewById(R.id.txtDescription)).setText(description);

		post.findViewById(R.id.btnUseGallery).performClick();
		Intent pick = App.nextStarted(post);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("content://media/internal/images/media/7");
		// The content resolver serves a 1600x1200 JPEG for the picked URI, and the faked activity
		// result returns that URI as the pick's data.
		shadowOf(post.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg(1600, 1200)));
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(View.VISIBLE, post.findViewById(R.id.imgPreview).getVisibility());

		post.findViewById(R.id.btnSelectDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 11 is December because DatePicker months count from 0. The chosen values reach the
		// form only after the positive button and an idle.
		date.updateDate(2026, 11, 14);
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		App.idle();
		post.findViewById(R.id.btnSelectTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hour 21 and minute 5 must show in 24-hour form as 21:05.
		time.updateTime(21, 5);
		time.getButton(Dialog.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals("14 December 2026", text(post, R.id.txtIncidentDate));
		assertEquals("21:05", text(post, R.id.txtIncidentTime));

		login(post, "mumbai123");
		// Posting runs off the UI thread, so the test waits up to 15 s for the form to finish with
		// result code 1.
		assertTrue("posted and finished", App.waitFor(post::isFinishing));
		assertEquals(1, shadowOf(post).getResultCode());
		// Reads the first page of the incident list filtered by catid 36 and finds the new record
		// by its description.
		JSONObject posted = find(server("getContentList", "type=i&offset=0&catid=36"), description);
		JSONObject detail = server("getIncidentDetail", "cid=" + posted.getString("contentId"));
		assertEquals("19.076,72.875", detail.getString("where"));
		assertEquals("14 December 2026 21:05", detail.getString("incidentDate") + " " + detail.getString("incidentTime"));
		// The stored photo is 800x600, half of the picked 1600x1200 on each side, still as JPEG,
		// so the image is scaled down on its way to the server.
		assertEquals("image/jpeg 800x600", photo(detail));
	}

	@Test
	public void locationPickedOnMapIsShownAsWhereItHappened() {
		IncidentPost post = postForm(listing(App.start(), NOISE));
		post.findViewById(R.id.btnWhereHappened).performClick();
		Intent pickIntent = App.nextStarted(post);
		MapGetLocation picker = App.open(MapGetLocation.class, pickIntent);
		App.text(picker);
		MapView map = (MapView) picker.findViewById(R.id.mapview);
		// Targets a point 60 px right of and 40 px above the map's centre. The GeoPoint is taken
		// from the same projection before the taps, so the expected text matches what the picker
		// reads.
		int x = map.getWidth() / 2 + 60, y = map.getHeight() / 2 - 40;
		GeoPoint tapped = map.getProjection().fromPixels(x, y);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		picker.findViewById(R.id.btnSendLocation).performClick();
		assertTrue(picker.isFinishing());
		// The picker's result is handed to the form by hand, using the picker's own result code
		// and intent.
		shadowOf(post).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The expected text divides microdegrees by 1E6F, so Java's float formatting decides the
		// digits shown.
		assertEquals(tapped.getLatitudeE6() / 1E6F + "," + tapped.getLongitudeE6() / 1E6F, text(post, R.id.txtWhereHappened));
	}

	@Test
	public void missingCategoryOrDescriptionGetsErrorDialogAndPostsNothing() throws Exception {
		// The totalRecords count read before and after the attempts shows that nothing was stored.
		int before = server("getContentList", "type=i&offset=0").getInt("totalRecords");
		IncidentPost post = postForm(listing(App.start(), ALL));
		((EditText) post.findViewById(R.id.txtDescription)).setText("Something happened");
		// Coming from the all-incidents listing, nothing is chosen as what happened, so a
		// description alone must still raise the error.
		login(post, "mumbai123");
		assertErrorDialog();
		((Spinner) post.findViewById(R.id.selectWhatHappened)).setSelection(3);
		((EditText) post.findViewById(R.id.txtDescription)).setText("");
		// Position 3 now supplies the category but the description is empty, so this second error
		// comes from the description alone.
		App.text(post);
		post.findViewById(R.id.btnPostIncident).performClick();
		assertErrorDialog();
		assertFalse(post.isFinishing());
		assertEquals(before, server("getContentList", "type=i&offset=0").getInt("totalRecords"));
	}

	@Test
	public void refusedLoginShowsErrorAndPostsNothing() throws Exception {
		int before = server("getContentList", "type=i&offset=0").getInt("totalRecords");
		IncidentPost post = postForm(listing(App.start(), NOISE));
		((EditText) post.findViewById(R.id.txtDescription)).setText("Horns all night");
		// A wrong password keeps the login dialog up. Its errorMessage must become visible with a
		// non-zero height, meaning it was laid out, not only flagged visible.
		View error = login(post, "wrong-password").findViewById(R.id.errorMessage);
		assertTrue("login error shown", App.waitFor(() -> error.getVisibility() == View.VISIBLE && error.getHeight() > 0));
		assertFalse(post.isFinishing());
		assertEquals(before, server("getContentList", "type=i&offset=0").getInt("totalRecords"));
	}

	private static void assertErrorDialog() {
		String message = "Please select what happened and provide description for the incident.";
		// Polls until the latest dialog is a showing AlertDialog with exactly this message. The
		// test then presses its positive button, so a later check cannot mistake this dialog for a
		// new one.
		assertTrue(message, App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()))));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
	}

	public static IncidentListing listing(Mumbaikar home, int row) {
		// Tab 2 is incidents; idling lets the tab's CategoryListing become the current local
		// activity.
		home.getTabHost().setCurrentTab(2);
		App.idle();
		CategoryListing cats = (CategoryListing) home.getLocalActivityManager().getCurrentActivity();
		// Laying out the whole host also lays out the embedded tab, so the row's view exists for
		// the click.
		App.text(home);
		click(cats, row);
		return App.follow(cats, IncidentListing.class);
	}

	public static IncidentPost postForm(IncidentListing listing) {
		// Menu.FIRST + 3 on the listing opens the post form; it arrives set to the listing's
		// category, as the noise tests show.
		shadowOf(listing).clickMenuItem(Menu.FIRST + 3);
		IncidentPost post = App.follow(listing, IncidentPost.class);
		App.text(post);
		return post;
	}

	/**
	 * Clicking post raises the login dialog. The idles let the dialog and its fields settle before
	 * the name, the password and save. The dialog is returned so a test can read its error view.
	 */
	public static AlertDialog login(IncidentPost post, String password) {
		post.findViewById(R.id.btnPostIncident).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		App.idle();
		((EditText) dialog.findViewById(R.id.loginName)).setText("citizen@example.com");
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		App.idle();
		dialog.findViewById(R.id.dlgSaveAndClose).performClick();
		return dialog;
	}

	private static void click(ListActivity activity, int position) {
		ListView lv = activity.getListView();
		// getChildAt counts only the children laid out on screen, so the adapter position is
		// shifted by the first visible position; the id comes from the adapter.
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, lv.getItemIdAtPosition(position));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid-colour ARGB bitmap compressed at quality 90 gives real JPEG bytes of a known
		// size.
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static JSONObject server(String action, String params) throws Exception {
		// Each call makes one GET to the server's base URL with the action and query string. The
		// whole body is read as UTF-8 and parsed as a single JSON object.
		try (InputStream in = new URL(App.server.baseUrl() + action + "?" + params).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	public static JSONObject find(JSONObject list, String summary) throws Exception {
		JSONArray records = list.getJSONArray("list");
		for (int i = 0; i < records.length(); i++) {
			if (summary.equals(records.getJSONObject(i).getString("summary"))) {
				return records.getJSONObject(i);
			}
		}
		// Only the records in this one response are searched; reaching the end means none had that
		// summary.
		throw new AssertionError("not posted: " + summary);
	}

	/** The type and size of the photo that the server keeps with the incident. */
	public static String photo(JSONObject detail) throws Exception {
		BitmapFactory.Options size = new BitmapFactory.Options();
		// inJustDecodeBounds makes decodeStream fill only the mime type and the size, without
		// keeping any pixels.
		size.inJustDecodeBounds = true;
		try (InputStream in = new URL(detail.getString("thumbUrl")).openStream()) {
			BitmapFactory.decodeStream(in, null, size);
		}
		return size.outMimeType + " " + size.outWidth + "x" + size.outHeight;
	}
}
