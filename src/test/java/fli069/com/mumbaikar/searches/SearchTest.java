/*
 * Tests SearchListing as the system's search starts it, from an ACTION_SEARCH intent carrying the
 * query text. The tests cover paging through results, opening the right detail screen for each
 * result schema, and the filter dialog, whose choices carry over to the next search. They also
 * cover a recreated screen, and how the row adapter shows a schema it does not know. The search
 * helper builds and lays out each screen, and open and assertOpens find a row by its title in the
 * ArrayAdapter.
 */
package fli069.com.mumbaikar.searches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.blogs.BlogDetail;
import fli069.com.mumbaikar.directory.DirectoryDetail;
import fli069.com.mumbaikar.events.EventDetail;
import fli069.com.mumbaikar.incidents.IncidentDetail;

import host.App;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import utils.CustomListAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

	@Test
	public void searchPagesThroughAllResultsAndARowOpensItsDetail() {
		SearchListing search = search(App.start(), "the");
		ListView list = search.getListView();
		assertEquals(20, search.getListAdapter().getCount());
		assertEquals(1, list.getFooterViewsCount());
		// Clicks load-more until the footer goes, at most five times, so a footer that never
		// leaves fails the check below instead of looping.
		for (int page = 0; page < 5 && list.getFooterViewsCount() > 0; page++) {
			search.findViewById(R.id.loadMoreButton).performClick();
		}
		assertEquals(0, list.getFooterViewsCount());
		// The oldest match comes last.
		assertTrue(((ArrayAdapter<String>) search.getListAdapter()).getPosition("Parel Railway Workshop Gate") >= 20);

		open(search, "Parel Railway Workshop Gate");
		DirectoryDetail detail = App.follow(search, DirectoryDetail.class);
		assertTrue(App.text(detail).contains("Parel Railway Workshop Gate"));
	}

	@Test
	public void aTurnedScreenUnderALaterSearchKeepsItsOwnLoadMoreAndFilters() {
		Context app = App.start();
		// The screen is built from a search intent and recreated as on rotation, and then a later
		// search opens another SearchListing. The assertSame checks prove that the recreated
		// screen's load-more button and filter dialog use its own context, and were not taken over
		// by the newer screen.
		ActivityController<SearchListing> shown = Robolectric.buildActivity(SearchListing.class, query(app, "the")).setup();
		shown.recreate();
		SearchListing turned = shown.get();
		App.text(turned);
		assertSame(turned, turned.findViewById(R.id.loadMoreButton).getContext());
		search(app, "mill station");
		shadowOf(turned).clickMenuItem(Menu.FIRST + 2);
		assertSame(turned, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.chk_search_blogs).getContext());
	}

	@Test
	public void eachSchemaOpensItsOwnDetailScreen() {
		// This query matches one record of each schema. Each row must start the detail class of
		// its schema, with that record's cId.
		SearchListing search = search(App.start(), "station & mill");
		assertOpens(search, "Parel Mill Canteen", DirectoryDetail.class, "1004");
		assertOpens(search, "Mill Lands Heritage Walk", EventDetail.class, "2005");
		assertOpens(search, "Signal dark at Station Road junction", IncidentDetail.class, "3001");
		assertOpens(search, "What the mills left behind", BlogDetail.class, "4002");
		// searchTerm is cleared as a new process would clear it, so the restored screen must redo
		// the search from its intent and saved state.
		assertTrue(App.text(App.restoredInNewProcess(search, "searchTerm")).contains("Parel Mill Canteen"));
	}

	@Test
	public void theFiltersChooseTheSchemasOfTheNextSearch() {
		Context app = App.start();
		SearchListing search = search(app, "mill station");
		shadowOf(search).clickMenuItem(Menu.FIRST + 2);
		AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) filters.findViewById(R.id.chk_search_directory)).setChecked(false);
		((CheckBox) filters.findViewById(R.id.chk_search_events)).setChecked(false);
		// With directory and events unchecked, OK stores the choice. The next search then returns
		// only blog and incident matches, and the dialog shows the stored boxes again.
		filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();

		search = search(app, "mill station");
		String shown = App.text(search);
		assertTrue(shown, shown.contains("What the mills left behind"));
		assertTrue(shown, shown.contains("Signal dark at Station Road junction"));
		assertFalse(shown, shown.contains("Parel Mill Canteen"));
		assertFalse(shown, shown.contains("Mill Lands Heritage Walk"));

		shadowOf(search).clickMenuItem(Menu.FIRST + 2);
		filters = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(((CheckBox) filters.findViewById(R.id.chk_search_directory)).isChecked());
		assertTrue(((CheckBox) filters.findViewById(R.id.chk_search_blogs)).isChecked());
	}

	@Test
	public void aResultOfAnUnknownSchemaShowsWithoutIcon() throws Exception {
		SearchListing search = search(App.start(), "mill station");
		// The record's schema is none of those the app opens. The adapter is built directly, so
		// the row is checked without any server search.
		JSONArray records = new JSONArray().put(new JSONObject().put("title", "Mill museum").put("schema", "page"));
		View row = new CustomListAdapter(search, R.layout.row_with_image_search, Arrays.asList("Mill museum"), records)
				.getView(0, null, search.getListView());
		// GONE, not INVISIBLE, so the missing icon takes no room in the row.
		assertEquals(View.GONE, row.findViewById(R.id.resultTypeIcon).getVisibility());
	}

	/** SearchListing as the system's search delivers a query to it. */
	private static SearchListing search(Context context, String query) {
		SearchListing search = App.open(SearchListing.class, query(context, query));
		// Laying the screen out creates the list rows that later clicks and text checks use.
		App.text(search);
		return search;
	}

	private static Intent query(Context context, String query) {
		return new Intent(Intent.ACTION_SEARCH).setClass(context, SearchListing.class).putExtra(SearchManager.QUERY, query);
	}

	private static void open(SearchListing search, String title) {
		// ArrayAdapter.getPosition gives -1 for an absent title, which the assert turns into a
		// named failure. No row view is passed, so the click depends only on the position.
		int row = ((ArrayAdapter<String>) search.getListAdapter()).getPosition(title);
		assertTrue(title, row >= 0);
		search.getListView().performItemClick(null, row, row);
	}

	private static void assertOpens(SearchListing search, String title, Class<?> screen, String contentId) {
		open(search, title);
		Intent started = App.nextStarted(search);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		assertEquals(contentId, started.getStringExtra("cId"));
	}
}
