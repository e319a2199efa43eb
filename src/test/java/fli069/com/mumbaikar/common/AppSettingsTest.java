/*
 * Exercises the settings screen reached from the Directory tab: account login and logout, the
 * search filter checkboxes, the cache-clear flag that the next Splash run consumes, and the image
 * quality choice. Every check reads results back from the SharedPreferences file named
 * AppSettings.PREFS_NAME, so the tests verify what is stored and not only what the dialogs show.
 * The private helpers open a settings row's dialog, press a dialog button and fill the login
 * dialog. Each helper calls App.idle() so that posted UI work finishes before the next assertion.
 */
package fli069.com.mumbaikar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.Splash;

import host.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import utils.DBAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsTest {

	@Test
	public void logInWithTheServersAccountThenLogOut() {
		AppSettings settings = openSettings();
		logIn(settings, "citizen@example.com", "mumbai123");
		assertTrue(App.text(settings).contains("You are logged in. Click here to logout"));
		// A successful login stores the login name under loginName.
		assertEquals("citizen@example.com", prefs(settings).getString("loginName", ""));

		AlertDialog dialog = open(settings, R.id.accountSettings);
		assertEquals("Logged in as citizen@example.com", ((TextView) dialog.findViewById(R.id.logedInAs)).getText().toString());
		// Logout must clear the stored name back to the empty default and switch the row text back
		// to the login prompt.
		dialog.findViewById(R.id.dlgLogout).performClick();
		assertEquals("", prefs(settings).getString("loginName", ""));
		assertTrue(App.text(settings).contains("Click here to login to your mumbaikar.com account"));
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingStored() {
		AppSettings settings = openSettings();
		logIn(settings, "citizen@example.com", "mumbai124");
		assertTrue(App.text(settings).contains("Invalid credentials"));
		// The empty-string defaults show that neither key was ever written for a refused password.
		assertEquals("", prefs(settings).getString("loginName", ""));
		assertEquals("", prefs(settings).getString("password", ""));
	}

	@Test
	public void searchFiltersSaveTheFourCheckboxes() {
		AppSettings settings = openSettings();
		AlertDialog dialog = open(settings, R.id.searchSettings);
		// The asserts below show that events and blogs start checked, so these clicks turn them
		// off, while directory and incidents keep their checked state.
		dialog.findViewById(R.id.chk_search_events).performClick();
		dialog.findViewById(R.id.chk_search_blogs).performClick();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		SharedPreferences prefs = prefs(settings);
		assertTrue(prefs.getBoolean("searchDirectory", false));
		assertFalse(prefs.getBoolean("searchEvents", true));
		assertTrue(prefs.getBoolean("searchIncidents", false));
		assertFalse(prefs.getBoolean("searchBlogs", true));
		// Reopening the dialog must show the saved state, so the dialog reads it back from
		// preferences and does not fall back to its defaults.
		assertFalse(((CheckBox) open(settings, R.id.searchSettings).findViewById(R.id.chk_search_events)).isChecked());
	}

	@Test
	public void clearingTheCacheMakesTheNextStartFetchTheTermsAgain() {
		AppSettings settings = openSettings();
		AlertDialog confirm = open(settings, R.id.cacheSettings);
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		// Confirming only sets the clearDb flag; the clearing itself happens on the next Splash
		// start.
		assertTrue(prefs(settings).getBoolean("clearDb", false));

		// A fresh Splash must see the flag, show its progress bar, start Mumbaikar, reset clearDb
		// to false and leave 25 terms in the database.
		Splash next = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(View.VISIBLE, next.findViewById(R.id.progress_horizontal).getVisibility());
		assertEquals(Mumbaikar.class.getName(), App.nextStarted(next).getComponent().getClassName());
		assertFalse(prefs(settings).getBoolean("clearDb", true));
		DBAdapter db = new DBAdapter(next);
		assertEquals(25, db.getTermsCount());
		db.close();
	}

	@Test
	public void imageQualitySavesTheChoiceTheDialogShows() {
		AppSettings settings = openSettings();
		AlertDialog dialog = open(settings, R.id.imageQualitySettings);
		// Before any choice is saved, position 1 is the checked default.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("High (1024x768)", prefs(settings).getString("imageQuality", ""));

		// Picking position 0 and then cancelling must change neither the stored value nor the
		// checked row, which stays at 2.
		dialog = open(settings, R.id.imageQualitySettings);
		shadowOf(dialog).clickOnItem(0);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		dialog = open(settings, R.id.imageQualitySettings);
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("High (1024x768)", prefs(settings).getString("imageQuality", ""));
	}

	/** Home, then the Directory tab's settings menu item. */
	private static AppSettings openSettings() {
		Activity directory = App.start().getLocalActivityManager().getCurrentActivity();
		// Item id 2 on the Directory tab's options menu is the one expected to start AppSettings.
		shadowOf(directory).clickMenuItem(2);
		return App.follow(directory, AppSettings.class);
	}

	/**
	 * Clicks the settings row with this view id, lets posted work run and returns the most
	 * recently shown dialog, which callers treat as the one that row opened.
	 */
	private static AlertDialog open(AppSettings settings, int row) {
		settings.findViewById(row).performClick();
		App.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		App.idle();
	}

	private static void logIn(AppSettings settings, String email, String password) {
		AlertDialog dialog = open(settings, R.id.accountSettings);
		((EditText) dialog.findViewById(R.id.loginName)).setText(email);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.dlgSaveAndClose).performClick();
		// The dialog closes after save whether or not the credentials were accepted, as the
		// wrong-password test also relies on this helper.
		assertFalse(dialog.isShowing());
	}

	private static SharedPreferences prefs(Activity activity) {
		// Mode 0 is MODE_PRIVATE, the same file the screen writes.
		return activity.getSharedPreferences(AppSettings.PREFS_NAME, 0);
	}
}
