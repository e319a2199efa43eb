/*
 * Checks category browsing. The Directory, Events and Incidents tabs each show a CategoryListing
 * of terms; a term with children opens another CategoryListing, while a leaf term or the header
 * row opens the listing screen for its type. Started intents are checked by target class, by the
 * integer extra "p" holding the category, and for nested lists by the string extra "t" ("d" or "e"
 * here). The click helper returns the started intent without running the new activity, so a test
 * can inspect static record counters before opening it.
 */
package fli069.com.mumbaikar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.directory.DirectoryListing;
import fli069.com.mumbaikar.events.EventListing;
import fli069.com.mumbaikar.incidents.IncidentListing;

import host.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryListingTest {

	@Test
	public void browseFromTheDirectoryTabToASubCategoryAndItsListings() {
		CategoryListing root = tab(App.start(), 0);
		// Row 1 under the header has children, so it opens a nested CategoryListing for category
		// 1.
		Intent sub = expect(click(root, 1), CategoryListing.class, 1);
		assertEquals("d", sub.getStringExtra("t"));
		CategoryListing food = App.open(CategoryListing.class, sub);
		// The nested list starts with the header row and then lists its child terms in order.
		assertTrue(App.text(food).contains("All of this category\nRestaurants\nCafes & Bakeries\n"));

		String shown = App.text(App.open(DirectoryListing.class, expect(click(food, 2), DirectoryListing.class, 4)));
		assertTrue(shown.contains("Listing > Cafes & Bakeries"));
		assertTrue(shown.contains("Irani Corner Cafe"));
		assertFalse(shown.contains("Koliwada Catch House"));
		// Opening a sub-category listing leaves the static loaded-records count above zero.
		assertTrue(DirectoryListing.currentLoadedRecordsCount > 0);

		// The count is reset to 0 by the header click itself, before the new listing is opened.
		Intent all = expect(click(food, 0), DirectoryListing.class, 1);
		assertEquals(0, DirectoryListing.currentLoadedRecordsCount);
		shown = App.text(App.open(DirectoryListing.class, all));
		// The header of a sub-category lists the whole parent category, so records from its child
		// terms appear too.
		assertTrue(shown.contains("Listing > Food & Drink"));
		assertTrue(shown.contains("Koliwada Catch House"));
		assertTrue(shown.contains("Irani Corner Cafe"));
	}

	@Test
	public void arrowMarksExactlyTheTermsWithChildrenAndTheRootHeaderListsAll() {
		CategoryListing root = tab(App.start(), 0);
		App.text(root);
		ListView lv = root.getListView();
		StringBuilder parents = new StringBuilder();
		// Starting after the header views keeps the "all" row out; only rows with a visible arrow
		// icon are collected.
		for (int i = lv.getHeaderViewsCount(); i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (row.findViewById(R.id.hasChildIcon).getVisibility() == View.VISIBLE) {
				parents.append(((TextView) row.findViewById(R.id.termTitle)).getText()).append(';');
			}
		}
		assertEquals("Food & Drink;Shopping;Health;", parents.toString());

		// At the root the header starts category 0, which the listing titles All.
		Intent all = expect(click(root, 0), DirectoryListing.class, 0);
		assertTrue(App.text(App.open(DirectoryListing.class, all)).contains("Listing > All"));
	}

	@Test
	public void eventAndIncidentTermsOpenTheirOwnTypesScreens() {
		Mumbaikar home = App.start();
		// On tab 1, row 1 opens a nested CategoryListing for category 20 with type "e".
		Intent music = expect(click(tab(home, 1), 1), CategoryListing.class, 20);
		assertEquals("e", music.getStringExtra("t"));
		CategoryListing performances = App.open(CategoryListing.class, music);
		assertTrue(App.text(performances).contains("All of this category\nConcerts\nTheatre\n"));
		Intent concerts = expect(click(performances, 1), EventListing.class, 21);
		assertTrue(App.text(App.open(EventListing.class, concerts)).contains("Monsoon Ragas by the Sea"));
		assertTrue(EventListing.currentLoadedRecordsCount > 0);
		expect(click(performances, 0), EventListing.class, 20);
		assertEquals(0, EventListing.currentLoadedRecordsCount);

		// On tab 2, row 3 is a leaf that goes straight to IncidentListing for category 36.
		expect(click(tab(home, 2), 3), IncidentListing.class, 36);
	}

	private static CategoryListing tab(Mumbaikar home, int tab) {
		home.getTabHost().setCurrentTab(tab);
		App.idle();
		return (CategoryListing) home.getLocalActivityManager().getCurrentActivity();
	}

	/** Clicks the list row at this position (0 is the "all of this category" header); returns what it starts. */
	private static Intent click(ListActivity list, int position) {
		App.text(list);
		ListView lv = list.getListView();
		// The adapter's own id for the position is passed, as a real tap would pass it.
		lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
		return App.nextStarted(list);
	}

	private static Intent expect(Intent started, Class<?> screen, int category) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// The -1 default makes a missing "p" extra fail, since no category expected here is -1.
		assertEquals(category, started.getIntExtra("p", -1));
		return started;
	}
}
