/*
 * Shows server search results for a query that arrives in a search intent, limited to the content
 * types the user has ticked in a filter dialog. onCreate reads the query through
 * setSearchSettings. loadViewData then builds a comma-separated schema list from shared
 * preferences and either fetches the first page or opens the platform search box.
 * loadListWithImages fetches a page only when asked for the next offset, and loadListData turns
 * the accumulated JSON results into list rows with a load-more footer. The results, loaded count,
 * query and preferences are static, so they outlive one activity instance; tapping a row opens the
 * detail screen that matches its schema.
 */
package fli069.com.mumbaikar.searches;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.blogs.BlogDetail;
import fli069.com.mumbaikar.common.AppSettings;
import fli069.com.mumbaikar.common.BaseListActivity;
import fli069.com.mumbaikar.directory.DirectoryDetail;
import fli069.com.mumbaikar.events.EventDetail;
import fli069.com.mumbaikar.incidents.IncidentDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomListAdapter;
import utils.Utils;

public class SearchListing extends BaseListActivity {
	
	private Context thisContext = null;
	private static final String PREFS_NAME = "MumbaikarPrefs";
	/**
	 * Holds every result fetched so far for the current query; it is passed to loadUrlData with
	 * each page request and replaced by its return value.
	 */
	private static JSONArray recordListing = new JSONArray();
	/**
	 * Number of results held, used as the offset of the next page request; 0 makes loadViewData
	 * start a fresh listing.
	 */
	public static int currentLoadedRecordsCount = 0;
	
	private static final int SEARCHFILTERS = Menu.FIRST + 2;
	private View footerView = null;
	
	/**
	 * Query from the last search intent; static so a recreated activity in the same process can
	 * reuse it, while null makes loadViewData open the search box instead of loading.
	 */
	private static String searchTerm = null;
	
	/**
	 * Checkboxes of the open filter dialog, filled by setSearchFilterDialogView and read by the
	 * Save button.
	 */
	private static CheckBox chkSearchDirectoryView = null;
	private static CheckBox chkSearchEventsView = null;
	private static CheckBox chkSearchIncidentsView = null;
	private static CheckBox chkSearchBlogsView = null;
	
	private String schemasToSearch = "";
	/**
	 * Filter flags read from preferences in loadViewData; each defaults to true when its key has
	 * never been saved.
	 */
	private static Boolean searchDirectory;
	private static Boolean searchEvents;
	private static Boolean searchIncidents;
	private static Boolean searchBlogs;
	/**
	 * Preferences handle set in loadViewData; the filter dialog reads it, so it has to be set
	 * before the dialog opens.
	 */
	private static SharedPreferences settings = null;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = this;
		setTitleAndContentView(0);
		Boolean applicationBlocked = Utils.isApplicationBlocked();
		if(applicationBlocked) {
			Utils.buildAlertMessageTestModeExpired(this);
		} else {
				// The search intent is read on first creation, and when a new process restores this
				// screen without the static query. An activity recreated in the same process takes
				// totalRecordsCount from saved state and keeps the static results.
				if (savedInstanceState == null || searchTerm == null) {
				setSearchSettings();
			} else {
				totalRecordsCount = savedInstanceState.getInt("totalRecordsCount");
			}
			loadViewData();
		}
	}
	
	protected void loadViewData() {
		
		// A zero count means a new query, so the results of any earlier query are dropped before
		// the first page.
		if(currentLoadedRecordsCount ==0) {
			recordListing = new JSONArray();
		}
		
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		searchDirectory = settings.getBoolean("searchDirectory", true);
		searchEvents = settings.getBoolean("searchEvents", true);
		searchIncidents = settings.getBoolean("searchIncidents", true);
		searchBlogs = settings.getBoolean("searchBlogs", true);
		
		// schemaAdded records that a schema name is already present, so commas go only between
		// names. Directory plus blog gives "directory,blog"; with nothing selected the string stays
		// empty.
		int schemaAdded = 0;
		if(searchDirectory) {
			schemasToSearch += "directory";
			schemaAdded = 1;
		}
		if(searchEvents) {
			if(schemaAdded == 1) {
				schemasToSearch += ",";
			}
			schemasToSearch += "event";
			schemaAdded = 1;
		}
		if(searchIncidents) {
			if(schemaAdded == 1) {
				schemasToSearch += ",";
			}
			schemasToSearch += "citizen-policing";
			schemaAdded = 1;
		}
		if(searchBlogs) {
			if(schemaAdded == 1) {
				schemasToSearch += ",";
			}
			schemasToSearch += "blog";
		}
		
		// internetAvilable is set by checkInternetConnectivity; unless it is 1, nothing is loaded
		// or searched.
		checkInternetConnectivity();
		if(internetAvilable ==1) {
			if(searchTerm !=null) {
				loadListWithImages(0);	
			} else {
				// With no query, the platform search box is opened instead of loading anything.
				startSearch(null, false, null, false);
			}
		}
	}
	
	public void loadListWithImages(int offset) {
		// Only a request for the next offset triggers a fetch: with 20 results held, offset 20
		// fetches the next page, while offset 0 just redraws the 20 already held.
		if(offset == currentLoadedRecordsCount) {
			// The query is URL-encoded; the schema list is sent as built in loadViewData.
			String params = "keywords="+Uri.encode(searchTerm)+"&schemasToSearch="+schemasToSearch+"&offset="+String.valueOf(currentLoadedRecordsCount); 
			recordListing = loadUrlData(Utils.getServerUrl("search", params), recordListing);
			currentLoadedRecordsCount = recordListing.length();
			loadListData();
		} else {
			loadListData();
		}
	}
	
	private void loadListData() {
		List<String> list = new ArrayList<String>();
		if(recordListing.length() > 0) {
			for (int i = 0; i < recordListing.length(); i++) {
				try {
					// A record whose title cannot be read is logged and left out of the list.
					list.add(recordListing.getJSONObject(i).getString("title"));
				} catch (JSONException e) { Log.e("Error: ", "Error while creating List array");}
			}
			ListView lv = getListView();
			if(totalRecordsCount > 20) {
				// The footer stays while records remain to be loaded: with 20 loaded of 33 it is
				// added, with all 33 loaded it is removed.
				if((currentLoadedRecordsCount < totalRecordsCount) && lv.getFooterViewsCount() == 0) {
					lv.addFooterView(getFooterView(), null, false);
					addMoreListner();
					loadmoreAdded = 1;
				} else if(currentLoadedRecordsCount >= totalRecordsCount && loadmoreAdded ==1) {
					lv.removeFooterView(getFooterView());
				}
			}
			// The adapter gets both the titles and the full JSON array for the row layout.
			setListAdapter(new CustomListAdapter (this, R.layout.row_with_image_search, list, recordListing));
			if ((currentlyVisibleChilds != 0) && (currentlyVisibleChilds > (currentlyVisibleChilds - 1))) {
				// After a load-more, the list scrolls back near the row where the new page begins:
				// setFocusLocation holds the old count and currentlyVisibleChilds the visible
				// rows, so 20 and 8 select row 14.
				lv.setSelectionFromTop(setFocusLocation - currentlyVisibleChilds + 2, 0);
			}
			// Cleared after use so the saved position belongs to one load-more only.
			setFocusLocation = 0;
			lv.setTextFilterEnabled(true);
		} else {
			ListView lv = getListView();
			// With no results, any load-more footer is taken off and the status image is updated
			// in place of a list.
			if(loadmoreAdded ==1) {
				lv.removeFooterView(getFooterView());
			}
			ImageView statusImage = (ImageView) findViewById(R.id.statusImage);
			Utils.setViewElementsFromStatus(this, statusImage, 3);
		}
	}
	
	private void addMoreListner() {
		// The button lives in the footer layout, so this runs only after the footer has been
		// added.
		Button ok = (Button) findViewById(R.id.loadMoreButton);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The visible row count and the old loaded count are saved before the fetch, so
				// loadListData can scroll to the first new row.
				currentlyVisibleChilds = getListView().getChildCount();
				setFocusLocation = currentLoadedRecordsCount;
				loadListWithImages(currentLoadedRecordsCount);
			}
		});
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try {
			// position indexes recordListing directly; the footer is added as not selectable, so
			// it cannot produce a position here.
			JSONObject currentRecord = recordListing.getJSONObject(position);
			String contentId = currentRecord.getString("contentId");
			
			String schemaType = currentRecord.getString("schema");
			Intent i;
			// Any schema other than the three named falls through to the blog detail screen.
			if(schemaType.equals("directory")) {
				i = new Intent(this, DirectoryDetail.class);
			} else if(schemaType.equals("event")) {
				i = new Intent(this, EventDetail.class);
			} else if(schemaType.equals("citizen-policing")) {
				i = new Intent(this, IncidentDetail.class);
			} else {
				i = new Intent(this, BlogDetail.class);
			}
			i.putExtra("cId", contentId);
			// The progress dialog stays up while the detail screen starts and is dismissed in
			// onPause.
			myProgressDialog = ProgressDialog.show(this, "Please wait...","Loading...", true);
			startActivityForResult(i, 5);
		} catch (JSONException e) {}
	}
	
	
	@Override
	protected void onPause() {
		if(myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
		super.onPause();
	}
	
	
	/**
	 * The footer is inflated once per activity and kept, so removeFooterView gets the same
	 * instance that addFooterView received.
	 */
	protected View getFooterView() {
		if(footerView ==null) {
			footerView = getLayoutInflater().inflate(R.layout.load_more, null, false);
		}
		return footerView;
	}
	
	public void setSearchSettings() {
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		// Cleared first so that an intent that is not a search leaves no query behind, which makes
		// loadViewData open the search box.
		searchTerm = null;
		
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			searchTerm = queryIntent.getStringExtra(SearchManager.QUERY);
		}
		if(searchTerm != null) {
			// A new query restarts paging from zero.
			currentLoadedRecordsCount = 0;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
		Boolean applicationBlocked = Utils.isApplicationBlocked();
		// When the application is blocked, only the home item is offered.
		if(applicationBlocked==false) {
			menu.add(0, SEARCHFILTERS, 0, R.string.search_filters).setIcon(R.drawable.ic_menu_search);
			menu.add(0, SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
			switch (item.getItemId()) {
			case HOME:
				// CLEAR_TOP with SINGLE_TOP returns to an existing home screen instead of stacking
				// a new one.
				startActivity(new Intent().setClass(this, Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));	
				result = true;
				break;
			case SETTINGS:
				startActivity(new Intent().setClass(this, AppSettings.class));
				result = true;
				break;
			case SEARCHFILTERS:
				setPopup();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
			}
		return result;
	}
	
	
	public boolean setPopup() {
		
		//Create dialog with two buttons, Save and Close
        AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
        builder.setTitle("Search For");
        // The dialog view fills the static checkboxes that the Save handler reads below.
        builder.setView(new setSearchFilterDialogView(thisContext));
        builder.setPositiveButton("Save",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    	// Saved flags take effect on the next loadViewData; the current results
                    	// are not reloaded here.
                    	SharedPreferences.Editor editor = settings.edit();
                    	if(chkSearchDirectoryView.isChecked()) {
                    		editor.putBoolean("searchDirectory", true);
                    	} else {
                    		editor.putBoolean("searchDirectory", false);
                    	}
                    	
                    	if(chkSearchEventsView.isChecked()) {
                    		editor.putBoolean("searchEvents", true);
                    	} else {
                    		editor.putBoolean("searchEvents", false);
                    	}
                    	
                    	if(chkSearchIncidentsView.isChecked()) {
                    		editor.putBoolean("searchIncidents", true);
                    	} else {
                    		editor.putBoolean("searchIncidents", false);
                    	}
                    	
                    	if(chkSearchBlogsView.isChecked()) {
                    		editor.putBoolean("searchBlogs", true);
                    	} else {
                    		editor.putBoolean("searchBlogs", false);
                    	}
                    	
                    	// Commit the edits!
                    	editor.commit();
                        
                    }
                });
        builder.setNegativeButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return true;

    }
	
	
	/**
	 * Dialog body for the filter choices: it inflates the filter layout into itself and ticks each
	 * box from the saved flags, leaving a box unticked only when its flag was saved as false. It
	 * reads the static settings, so loadViewData must have run first.
	 */
	public static class setSearchFilterDialogView extends RelativeLayout {
        public setSearchFilterDialogView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dlg_search_settings, this);
			
			chkSearchDirectoryView = (CheckBox) layout.findViewById(R.id.chk_search_directory);
			if(settings.getBoolean("searchDirectory", true)) {
				chkSearchDirectoryView.setChecked(true);
			} else {
				chkSearchDirectoryView.setChecked(false);
			}
			
            chkSearchEventsView = (CheckBox) layout.findViewById(R.id.chk_search_events);
            if(settings.getBoolean("searchEvents", true)) {
            	chkSearchEventsView.setChecked(true);
			} else {
				chkSearchEventsView.setChecked(false);
			}
            
            chkSearchIncidentsView = (CheckBox) layout.findViewById(R.id.chk_search_incidents);
            if(settings.getBoolean("searchIncidents", true)) {
            	chkSearchIncidentsView.setChecked(true);
			} else {
				chkSearchIncidentsView.setChecked(false);
			}
            
            chkSearchBlogsView = (CheckBox) layout.findViewById(R.id.chk_search_blogs);
            if(settings.getBoolean("searchBlogs", true)) {
            	chkSearchBlogsView.setChecked(true);
			} else {
				chkSearchBlogsView.setChecked(false);
			}
            
        }
	}
}
