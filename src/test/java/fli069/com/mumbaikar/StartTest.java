/*
 * Robolectric tests that drive the app from Splash to the home screen against the server data that
 * App sets up. They check that a first run stores every term from the data file and a later run
 * goes straight home. They also check that an expired beta stops at an alert, and that the home
 * tabs list the expected categories and the header search icon starts a search. Splash.isBeta and
 * SearchRecorder.started are static, so each test restores or clears them.
 */
package fli069.com.mumbaikar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import host.App;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSearchManager;

import utils.DBAdapter;
import utils.TaxonomyTerms;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	// Loads App first: it points Utils at the server stand-in before Utils reads the address.
	private static final String SERVER = App.server.baseUrl();

	/** Records the search that onSearchRequested starts (Robolectric's SearchManager shows no dialog). */
	@Implements(SearchManager.class)
	public static class SearchRecorder extends ShadowSearchManager {
		/**
		 * Static because Robolectric creates the shadow instance itself; tests clear it before
		 * acting.
		 */
		static ComponentName started;

		@Implementation
		protected void startSearch(String query, boolean select, ComponentName launch, Bundle data, boolean global) {
			started = launch;
		}
	}

	@Test
	public void firstRunStoresEveryTermAndALaterRunOpensHomeWithoutFetching() throws Exception {
		Splash first = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(Mumbaikar.class.getName(), App.nextStarted(first).getComponent().getClassName());
		assertTrue(((ProgressBar) first.findViewById(R.id.progress_horizontal)).getProgress() > 0);
		// The expected count is read from the data file itself, so the assertion follows any edits
		// to that file.
		int terms = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/cityportal/content.json")),
				StandardCharsets.UTF_8)).getJSONArray("terms").length();
		DBAdapter db = new DBAdapter(first);
		assertEquals(terms, db.getTermsCount());
		TaxonomyTerms seafood = db.getTermDetails(3);
		db.close();
		assertEquals("Seafood", seafood.name);
		assertEquals(2, seafood.parent);
		assertEquals(3, seafood.left);
		assertEquals(4, seafood.right);

		Splash later = Robolectric.buildActivity(Splash.class).setup().get();
		// A hidden progress bar and an unchanged term count on the second run show that the stored
		// terms are reused.
		assertEquals(View.GONE, later.findViewById(R.id.progress_horizontal).getVisibility());
		assertEquals(Mumbaikar.class.getName(), App.nextStarted(later).getComponent().getClassName());
		db = new DBAdapter(later);
		assertEquals(terms, db.getTermsCount());
		// deleteTerm returns true for an existing id, and getTermDetails then gives null.
		assertTrue(db.deleteTerm(3));
		assertNull(db.getTermDetails(3));
		db.close();
	}

	@Test
	public void expiredBetaShowsTheAlertAndStartsNothing() {
		Splash.isBeta = true;
		try {
			Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
			// Lets time pass and runs pending work before the alert is looked up.
			App.pause(300);
			App.idle();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(alert).getMessage().toString().contains("BETA application has expired"));
			assertEquals(View.GONE, splash.findViewById(R.id.progress_horizontal).getVisibility());
			assertNull(shadowOf(splash).getNextStartedActivity());
		} finally {
			// Reset in finally so a failed assertion does not leave later tests in beta mode.
			Splash.isBeta = false;
		}
	}

	@Test
	@Config(shadows = SearchRecorder.class)
	public void homeShowsFourTabsWithTheirCategoriesAndTheSearchIconOpensSearch() {
		Mumbaikar home = App.start();
		String shown = App.text(home);
		assertTrue(shown, shown.startsWith("Mumbaikar\nDirectory\nEvents\nIncidents\nBlogs\nAll of this category\n"
				+ "Food & Drink\nShopping\nHealth\nCulture & Heritage\nTransport\n"));
		assertFalse(shown.contains("Restaurants"));
		// Tabs 1 to 3 are events, incidents and blogs, following the tab order asserted above.
		home.getTabHost().setCurrentTab(1);
		assertTrue(App.text(home).contains("All of this category\nMusic & Performance\nFestivals\n"));
		home.getTabHost().setCurrentTab(2);
		assertTrue(App.text(home).contains("All of this category\nTraffic\nCivic Issues\nNoise\n"));
		home.getTabHost().setCurrentTab(3);
		assertTrue(App.text(home).contains("Ten snacks to eat on one street"));

		// Cleared first so that a value left by an earlier test cannot satisfy the assertion.
		SearchRecorder.started = null;
		home.findViewById(R.id.headerSearch).performClick();
		// The search must be launched for the home activity's own component.
		assertEquals(home.getComponentName(), SearchRecorder.started);
	}
}
