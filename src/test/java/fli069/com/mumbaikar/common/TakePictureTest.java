/*
 * Tests the camera screen started from the incident report form. The shutter writes temp.jpg, sets
 * IncidentPost.pictureTaken and finishes; the form then shows a preview and uploads the photo with
 * the report. Each test starts at the incident listing through IncidentsTest helpers and opens a
 * fresh IncidentPost. The camera helper creates and sizes the preview surface itself, so
 * TakePicture's SurfaceHolder callbacks run in the order the system would call them.
 */
package fli069.com.mumbaikar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.incidents.IncidentListing;
import fli069.com.mumbaikar.incidents.IncidentPost;
import fli069.com.mumbaikar.incidents.IncidentsTest;

import host.App;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePictureTest {
	private IncidentListing listing;

	@Before
	public void startAtIncidentListing() {
		listing = IncidentsTest.listing(App.start(), IncidentsTest.ALL);
	}

	@Test
	public void menuItemTakesPictureThatIncidentPostShowsAndReports() throws Exception {
		IncidentPost post = postForm();
		Intent intent = cameraIntent(post);
		TakePicture camera = camera(intent);
		// Previewing here depends on the surface callbacks the helper fired.
		assertTrue(shadowOf(camera.mCamera).isPreviewing());
		shadowOf(camera).clickMenuItem(Menu.FIRST);
		assertTrue(camera.isFinishing());
		assertTrue(IncidentPost.pictureTaken);
		assertTrue(post.getFileStreamPath("temp.jpg").exists());
		// The camera's own result code is handed back to the form as its activity result.
		shadowOf(post).receiveResult(intent, shadowOf(camera).getResultCode(), null);
		assertEquals(View.VISIBLE, post.findViewById(R.id.imgPreview).getVisibility());

		((Spinner) post.findViewById(R.id.selectWhatHappened)).setSelection(3);
		String description = "Horns at the signal all evening " + System.nanoTime();
		((EditText) post.findViewById(R.id.txtDescription)).setText(description);
		// Logging in submits the report, and the form does not finish at once, so the test waits
		// for it.
		IncidentsTest.login(post, "mumbai123");
		assertTrue("posted and finished", App.waitFor(post::isFinishing));
		// The report is found by its unique description, and its detail must carry an 800x600
		// JPEG.
		String cid = IncidentsTest.find(IncidentsTest.server("getContentList", "type=i&offset=0"), description).getString("contentId");
		assertEquals("image/jpeg 800x600", IncidentsTest.photo(IncidentsTest.server("getIncidentDetail", "cid=" + cid)));
	}

	@Test
	public void dpadCenterIsTheShutterOtherKeysAreNot() {
		IncidentPost post = postForm();
		TakePicture camera = camera(cameraIntent(post));
		// Any key other than DPAD_CENTER is ignored: nothing is written and the screen stays open.
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertFalse(camera.isFinishing());
		assertFalse(post.getFileStreamPath("temp.jpg").exists());
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(camera.isFinishing());
		assertTrue(post.getFileStreamPath("temp.jpg").exists());
	}

	@Test
	public void photoOfOneReportIsNotAttachedToTheNext() {
		IncidentPost first = postForm();
		Intent intent = cameraIntent(first);
		TakePicture camera = camera(intent);
		shadowOf(camera).clickMenuItem(Menu.FIRST);
		shadowOf(first).receiveResult(intent, shadowOf(camera).getResultCode(), null);
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgPreview).getVisibility());

		IncidentPost next = postForm();
		// pictureTaken and temp.jpg outlive the first form, yet the second form must hide the
		// preview even when it receives an activity result from the location picker.
		next.findViewById(R.id.btnWhereHappened).performClick();
		Intent pick = App.nextStarted(next);
		MapGetLocation picker = App.open(MapGetLocation.class, pick);
		picker.findViewById(R.id.btnSendLocation).performClick();
		shadowOf(next).receiveResult(pick, shadowOf(picker).getResultCode(), null);
		assertEquals(View.GONE, next.findViewById(R.id.imgPreview).getVisibility());
	}

	private IncidentPost postForm() {
		return IncidentsTest.postForm(listing);
	}

	private static Intent cameraIntent(IncidentPost post) {
		post.findViewById(R.id.btnTakePicture).performClick();
		return App.nextStarted(post);
	}

	/** TakePicture as started, with the system creating and sizing its preview surface. */
	private static TakePicture camera(Intent intent) {
		TakePicture camera = App.open(TakePicture.class, intent);
		// Robolectric gives the view a fake holder, so surfaceCreated and then a 480x800
		// surfaceChanged are fired by hand to let TakePicture start its preview.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 800);
		return camera;
	}
}
