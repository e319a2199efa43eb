/*
 * Lists the child terms of one category from the local database, under a fixed header row. A tap
 * on the header or on a leaf term opens the event, incident or directory listing for that
 * category, after resetting that listing's static page count. A term that has children opens
 * another instance of this screen one level down and carries the same type along. The cursor and
 * database adapter opened in loadListData stay open for the activity's life and are closed in
 * onDestroy.
 */
package fli069.com.mumbaikar.common;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.directory.DirectoryListing;
import fli069.com.mumbaikar.events.EventListing;
import fli069.com.mumbaikar.incidents.IncidentListing;

import utils.CustomListAdapterWithDb;
import utils.DBAdapter;
import utils.Utils;

/**
 * Terms of one type ("d", "e" or "i") under the parent category "p", read from the database.
 * The header row opens the type's listing for the current category.
 */
public class CategoryListing extends BaseListActivity {
	
	/**
	 * Used when no "t" extra is given; any value other than "e" or "i" also opens the directory
	 * listing.
	 */
	private String type = "d";
	private DBAdapter dbAdapter;
	private Cursor termsCursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCategorySettings();
		if (getIntent().getStringExtra("t") != null) {
			type = getIntent().getStringExtra("t");
		}
		// The root list runs inside a tab, where an embedded activity cannot have a custom title.
		if (catId == 0) {
			setTitleAndContentView(-1);
		} else {
			setTitleAndContentView(catId);
		}
		
		if (Utils.isApplicationBlocked()) {
			Utils.buildAlertMessageTestModeExpired(this);
		} else {
			loadListData();
		}
	}
	
	private void loadListData() {
		dbAdapter = new DBAdapter(this);
		termsCursor = dbAdapter.getTermsCursor(type, catId);
		
		ListView lv = getListView();
		// The header is added only when none exists yet, so a repeated load does not stack a
		// second "all of this category" row.
		if (lv.getHeaderViewsCount() <= 0) {
			View headerView = getLayoutInflater().inflate(R.layout.load_all, null);
			lv.addHeaderView(headerView);
		}
		
		setListAdapter(new CustomListAdapterWithDb(this, R.layout.row_category, termsCursor,
				new String[] { "name" }, new int[] { R.id.termTitle }));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Position 0 is the "all of this category" header.
		if (position == 0) {
			openListing(catId);
		} else if (termsCursor != null && termsCursor.moveToPosition(position - 1)) {
			// Column 1 of the terms cursor holds the term id. The cursor row is the list position
			// minus one for the header, so position 3 reads cursor row 2.
			int termId = termsCursor.getInt(1);
			// A term with children opens a new CategoryListing with that term as parent "p", so
			// each tap walks one level down the tree.
			if (dbAdapter.checkTermChildExist(termId)) {
				Intent i = new Intent(this, CategoryListing.class);
				i.putExtra("p", termId);
				i.putExtra("t", type);
				startActivity(i);
			} else {
				openListing(termId);
			}
		}
	}
	
	/**
	 * Opens the listing of this type for a category. Its static paging is reset first, so the
	 * category starts on its first page.
	 */
	private void openListing(int categoryId) {
		Intent i;
		if (type.equals("e")) {
			EventListing.currentLoadedRecordsCount = 0;
			i = new Intent(this, EventListing.class);
		} else if (type.equals("i")) {
			IncidentListing.currentLoadedRecordsCount = 0;
			i = new Intent(this, IncidentListing.class);
		} else {
			DirectoryListing.currentLoadedRecordsCount = 0;
			i = new Intent(this, DirectoryListing.class);
		}
		i.putExtra("p", categoryId);
		startActivity(i);
	}
	
	@Override
	protected void onDestroy() {
		// Both may still be null when the application was blocked and loadListData never ran.
		if (termsCursor != null) {
			termsCursor.close();
		}
		if (dbAdapter != null) {
			dbAdapter.close();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
		
		// When blocked, only Home is offered.
		if (!Utils.isApplicationBlocked()) {
			menu.add(0, 115, 0, R.string.global_search).setIcon(R.drawable.ic_menu_search);
			menu.add(0, SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case HOME:
				startActivity(new Intent().setClass(this, Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				return true;
			case SETTINGS:
				startActivity(new Intent().setClass(this, AppSettings.class));
				return true;
			case 115:
				setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
				onSearchRequested();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
