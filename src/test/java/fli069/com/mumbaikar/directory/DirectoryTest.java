/*
 * Drives the directory screens against the app's server, starting each test at the home tab's
 * category list and walking rows and menus to listings, the detail screen and the screens the
 * detail opens. The private helpers pick, click and menu each do one user action and then take
 * what App reports as started. As a result each assertion checks either a started Intent or the
 * screen that App.follow built from it. home() goes through App.start, which resets the listings'
 * static paging counts, so every test begins on the first page.
 */
package fli069.com.mumbaikar.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.AppSettings;
import fli069.com.mumbaikar.common.CategoryListing;
import fli069.com.mumbaikar.common.CommentsListing;
import fli069.com.mumbaikar.common.DetailWebView;
import fli069.com.mumbaikar.common.MapDetail;
import fli069.com.mumbaikar.common.MapListing;
import fli069.com.mumbaikar.events.EventDetail;

import host.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import utils.ImageGalleryView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectoryTest {

	@Test
	public void listingPagesNearbyEntriesAndOpensThem() throws Exception {
		// Row 0 of the home tab's category list opens the listing of all directory entries.
		DirectoryListing listing = pick(home(), 0, DirectoryListing.class);
		ListView list = listing.getListView();
		assertTrue(App.text(listing).contains("Listing > All"));
		assertEquals("Seaview Shopping Arcade", list.getItemAtPosition(1));
		// The count is the first page of 20 entries, plus one row ahead of them (the first title
		// sits at position 1), plus the load-more footer. One click loads the remaining entries,
		// 26 in all, and removes the footer, so the count becomes 1 + 26.
		assertEquals(1 + 20 + 1, list.getCount());
		listing.findViewById(R.id.loadMoreButton).performClick();
		assertEquals(1 + 26, list.getCount());
		assertEquals(0, list.getFooterViewsCount());

		int row = App.row(list, "Sagar Kinara Hall & Restaurant");
		// The row position is also passed as the id; the detail intent must carry that entry's
		// content id as the cId extra.
		list.performItemClick(list.getChildAt(row), row, row);
		Intent detail = App.nextStarted(listing);
		assertEquals(DirectoryDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("1005", detail.getStringExtra("cId"));

		assertEquals(Mumbaikar.class.getName(), menu(listing, 1).getComponent().getClassName());
		// clickMenuItem(115) must report the item as handled. Then menu item 3 starts MapListing
		// with type d, and MapListing.recordListing holds all 26 entries loaded above, not just
		// the first page of 20.
		assertTrue(shadowOf(listing).clickMenuItem(115));
		Intent map = menu(listing, 3);
		assertEquals(MapListing.class.getName(), map.getComponent().getClassName());
		assertEquals("d", map.getStringExtra("type"));
		assertEquals(26, MapListing.recordListing.length());
		assertEquals(AppSettings.class.getName(), menu(listing, 2).getComponent().getClassName());
	}

	@Test
	public void recreatedListingKeepsItsPageAndFooter() throws Exception {
		CategoryListing tab = home();
		App.text(tab);
		tab.getListView().performItemClick(tab.getListView().getChildAt(0), 0, 0);
		// The listing is built from the intent the category tab started, and recreate() replays a
		// configuration change. The recreated instance must still show one page with its footer
		// and load the rest on a click.
		ActivityController<DirectoryListing> shown = Robolectric.buildActivity(DirectoryListing.class, App.nextStarted(tab)).setup();
		shown.recreate();
		App.idle();
		ListView list = shown.get().getListView();
		assertEquals(1 + 20 + 1, list.getCount());
		shown.get().findViewById(R.id.loadMoreButton).performClick();
		assertEquals(1 + 26, list.getCount());
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void leafCategoryListsOnlyItsEntriesWithoutLoadMore() throws Exception {
		// Row 1 of home is a parent category that opens another CategoryListing. Its row 2 is a
		// leaf with fewer entries than a page, so no load-more button exists at all and the count
		// is one leading row plus three entries.
		CategoryListing food = pick(home(), 1, CategoryListing.class);
		DirectoryListing cafes = pick(food, 2, DirectoryListing.class);
		String text = App.text(cafes);
		assertTrue(text.contains("Listing > Cafes & Bakeries"));
		for (String title : new String[] {"Irani Corner Cafe", "Matunga Filter Coffee Stop", "Hill Road Bake House"}) {
			assertTrue(title, text.contains(title));
		}
		assertEquals(1 + 3, cafes.getListView().getCount());
		assertNull(cafes.findViewById(R.id.loadMoreButton));
	}

	@Test
	public void offlineListingShowsNoInternetAfterAnOnlineVisit() throws Exception {
		CategoryListing tab = home();
		pick(tab, 0, DirectoryListing.class);
		// The first pick loads the listing while online. With no active network info,
		// ConnectivityManager reports no connection, so the second visit must show statusImage and
		// an empty list.
		shadowOf((ConnectivityManager) tab.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		DirectoryListing offline = pick(tab, 0, DirectoryListing.class);
		App.text(offline);
		assertEquals(View.VISIBLE, offline.findViewById(R.id.statusImage).getVisibility());
		assertEquals(0, offline.getListView().getCount());
	}

	@Test
	public void detailShowsEntryAndOpensItsParts() throws Exception {
		DirectoryDetail detail = detail("Sagar Kinara Hall & Restaurant");
		String text = App.text(detail);
		for (String shown : new String[] {"Sagar Kinara Hall & Restaurant", "Plot 9, Coastal Promenade, Worli, Mumbai 400030",
				"022 555 0105", "022 555 0106", "022 555 0107", "http://sagarkinara.example.com", "events@sagarkinara.example.com",
				"3 Comments", "Monsoon Ragas by the Sea", "Weekend Craft Fair"}) {
			assertTrue(shown, text.contains(shown));
		}
		// The detail shows only part of the related events. The one missing here must appear in
		// DirectoryDetailRelatedEvents, as row 3 with cId 2004.
		assertFalse(text.contains("New Year Jazz Night"));
		assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.ratingBar)).getRating(), 0);
		for (int id : new int[] {R.id.thumbImage, R.id.thumb1, R.id.thumb2, R.id.thumb3, R.id.thumb4}) {
			assertEquals(View.VISIBLE, detail.findViewById(id).getVisibility());
		}

		int[] phones = {R.id.btn_phoneNumbers, R.id.btn_phoneNumbers2, R.id.btn_phoneNumbers3};
		// Each phone button dials its own number: i = 0 expects the number ending in 05, and i = 2
		// the one ending in 07.
		for (int i = 0; i < 3; i++) {
			Intent call = click(detail, phones[i]);
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:022 555 010" + (5 + i), call.getDataString());
		}
		assertEquals("http://sagarkinara.example.com", click(detail, R.id.btn_website).getDataString());
		assertEquals("mailto:events@sagarkinara.example.com", click(detail, R.id.btn_email).getDataString());
		assertEquals(MapDetail.class.getName(), click(detail, R.id.btn_showOnMap).getComponent().getClassName());
		assertEquals(CommentsListing.class.getName(), click(detail, R.id.btn_commentCount).getComponent().getClassName());
		assertEquals("1005", CommentsListing.contentId);
		// thumb3 opens the gallery at pos 2, so thumb1 counts as position 0. The gallery's static
		// list holds 6 images, one more than the five visible thumbnails.
		Intent gallery = click(detail, R.id.thumb3);
		assertEquals(ImageGalleryView.class.getName(), gallery.getComponent().getClassName());
		assertEquals(2, gallery.getIntExtra("pos", -1));
		assertEquals(6, ImageGalleryView.galleryListing.length());
		Intent event = click(detail, R.id.eventTitle2);
		assertEquals(EventDetail.class.getName(), event.getComponent().getClassName());
		assertEquals("2002", event.getStringExtra("cId"));
		assertEquals(DetailWebView.class.getName(), click(detail, R.id.readMore).getComponent().getClassName());

		// Menu item 8 starts a chooser whose EXTRA_INTENT is the ACTION_SEND share. Its text is
		// the title followed by the entry's portal page, which is built from content id 1005.
		Intent share = menu(detail, 8).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Sagar Kinara Hall & Restaurant http://www.cityportal.example/en/directory/1005.html",
				share.getStringExtra(Intent.EXTRA_TEXT));

		detail.findViewById(R.id.btn_eventsShowAll).performClick();
		DirectoryDetailRelatedEvents all = App.follow(detail, DirectoryDetailRelatedEvents.class);
		assertTrue(App.text(all).contains("New Year Jazz Night"));
		all.getListView().performItemClick(all.getListView().getChildAt(3), 3, 3);
		assertEquals("2004", App.nextStarted(all).getStringExtra("cId"));
	}

	@Test
	public void detailHidesSecondPhonesAndWebsiteItDoesNotHave() throws Exception {
		// This entry has a single phone number and no website or email, so those buttons must be
		// GONE, which App.text skips.
		DirectoryDetail detail = detail("Seaview Shopping Arcade");
		assertTrue(App.text(detail).contains("022 555 0116"));
		for (int id : new int[] {R.id.btn_phoneNumbers2, R.id.btn_phoneNumbers3, R.id.btn_website, R.id.btn_email}) {
			assertEquals(View.GONE, detail.findViewById(id).getVisibility());
		}
		// contentDetails and contentId are the statics cleared as a new process would lose them;
		// the restored detail must rebuild itself from its intent and saved state.
		assertTrue(App.text(App.restoredInNewProcess(detail, "contentDetails", "contentId")).contains("022 555 0116"));
	}

	private static CategoryListing home() {
		return (CategoryListing) App.start().getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The title must be on the first page of 20, since no load-more click happens before the row
	 * is looked up.
	 */
	private static DirectoryDetail detail(String title) {
		DirectoryListing listing = pick(home(), 0, DirectoryListing.class);
		return pick(listing, App.row(listing.getListView(), title), DirectoryDetail.class);
	}

	/**
	 * App.text lays the list out first so getChildAt(row) finds a view. row is used directly as a
	 * child index, so it must be among the rows laid out on screen.
	 */
	private static <T extends Activity> T pick(ListActivity screen, int row, Class<T> next) {
		ListView list = screen.getListView();
		App.text(screen);
		list.performItemClick(list.getChildAt(row), row, row);
		return App.follow(screen, next);
	}

	private static Intent click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// getNextStartedActivity hands out the next pending start, so an earlier start that was
		// never read would be returned here instead.
		return App.nextStarted(screen);
	}

	private static Intent menu(Activity screen, int id) {
		shadowOf(screen).clickMenuItem(id);
		return App.nextStarted(screen);
	}
}
