/*
 * Walks the events tab (tab 1 of the host) from its category list to EventListing and EventDetail.
 * It checks the breadcrumb, paging, the AM/PM time format, and the link from an event to its
 * place's directory detail. pick lays the screen out so row views exist, clicks a row by child
 * index, and App.follow then insists the expected screen was started.
 */
package fli069.com.mumbaikar.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.ListView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.CategoryListing;
import fli069.com.mumbaikar.directory.DirectoryDetail;

import host.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest {

	@Test
	public void eventListingOpensDetailWithDatesAndItsPlace() throws Exception {
		Mumbaikar home = App.start();
		home.getTabHost().setCurrentTab(1);
		CategoryListing tab = (CategoryListing) home.getLocalActivityManager().getCurrentActivity();
		// Row 4 is a leaf category with three events. The list count of 1 + 3 includes one row
		// ahead of the events, so row 3 below is the last event.
		EventListing listing = pick(tab, 4, EventListing.class);
		assertTrue(App.text(listing).contains("Events > Talks & Workshops"));
		assertEquals(1 + 3, listing.getListView().getCount());

		EventDetail event = pick(listing, 3, EventDetail.class);
		String text = App.text(event);
		for (String shown : new String[] {"Events > Talks & Workshops", "Mill Lands Heritage Walk", "Dec 13, 2026 07:00 AM", "Dec 13, 2026 09:30 AM", "Museum of Mill Lands"}) {
			assertTrue(shown, text.contains(shown));
		}
		// Show on map opens the place's DirectoryDetail, with cId 1019, rather than a map screen.
		event.findViewById(R.id.btn_showOnMap).performClick();
		DirectoryDetail place = App.follow(event, DirectoryDetail.class);
		assertEquals("1019", place.getIntent().getStringExtra("cId"));
		assertTrue(App.text(place).contains("Old Weaving Shed, Lower Parel"));
		assertTrue(App.text(App.restoredInNewProcess(event, "contentDetails", "contentId")).contains("Mill Lands Heritage Walk"));
	}

	@Test
	public void allEventsLoadToTheLastPageAndEveningAndNoonShowPm() {
		Mumbaikar home = App.start();
		home.getTabHost().setCurrentTab(1);
		EventListing all = pick((CategoryListing) home.getLocalActivityManager().getCurrentActivity(), 0, EventListing.class);
		// The adapter count leaves out the list's extra rows: 20 on the first page, then 25 after
		// one load-more. That is the last page, since the footer goes away.
		assertEquals(20, all.getListAdapter().getCount());
		all.findViewById(R.id.loadMoreButton).performClick();
		assertEquals(25, all.getListAdapter().getCount());
		assertEquals(0, all.getListView().getFooterViewsCount());

		String text = App.text(pick(all, App.row(all.getListView(), "Carols at Mount Mary Steps"), EventDetail.class));
		assertTrue(text, text.contains("Dec 24, 2026 07:30 PM") && text.contains("Dec 24, 2026 09:45 PM"));

		// An end time at noon must read 12:00 PM, and the evening times must read PM, so both
		// sides of the 12-hour conversion are checked.
		text = App.text(pick(all, App.row(all.getListView(), "Organic Farmers’ Market"), EventDetail.class));
		assertTrue(text, text.contains("Jan 03, 2027 07:00 AM") && text.contains("Jan 03, 2027 12:00 PM"));
	}

	private static <T extends Activity> T pick(ListActivity screen, int row, Class<T> next) {
		ListView list = screen.getListView();
		App.text(screen);
		list.performItemClick(list.getChildAt(row), row, row);
		return App.follow(screen, next);
	}
}
