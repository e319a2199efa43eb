/*
 * Shows a paged list of events and opens the detail screen for the one tapped. The titles come
 * from the static eventsListing array, which this class only reads, so it must be filled before
 * onCreate runs. onCreate sets the custom title and layout and then builds the adapter, unless the
 * application is blocked. A tap looks up the item's "contentId", shows a progress dialog and
 * starts EventDetail, and onPause closes that dialog.
 */
package fli069.com.mumbaikar.directory;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.AppSettings;
import fli069.com.mumbaikar.events.EventDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import utils.CustomListAdapter;
import utils.Utils;

public class DirectoryDetailRelatedEvents extends ListActivity {	
	private static final int HOME = Menu.FIRST;
	private static final int SETTINGS = Menu.FIRST + 1;
	
	/**
	 * Set in onCreate to the activity being created; being static, it holds whichever instance was
	 * created last.
	 */
	static public Context thisContext = null;
	/**
	 * Each element is read as an object with "title" and "contentId" keys, and list row i maps to
	 * index i because no header view is added here.
	 */
	static public JSONArray eventsListing = new JSONArray();
	protected ProgressDialog myProgressDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisContext = this;

        setTitleAndContentView();
        
        // When blocked, only the expiry alert is shown and no list adapter is ever set.
        if (Utils.isApplicationBlocked()) {
        	Utils.buildAlertMessageTestModeExpired(this);
        } else {
            loadListData();        	
        }

    }
    
    /**
     * Titles are gathered in array order; an element whose "title" lookup throws is logged and
     * left out, while the adapter still receives the full array.
     */
    private void loadListData(){
    	List<String> list = new ArrayList<String>();
        if (eventsListing.length() > 0) {
        	for (int i=0; i<eventsListing.length(); i++) {
        		try {
					list.add(eventsListing.getJSONObject(i).getString("title"));
				} catch (JSONException e) {
					Log.e("Error: ", "Error while creating List array");
				}
        	}
        }
        ListView lv = getListView();
        setListAdapter(new CustomListAdapter(this, R.layout.row_with_image, list, eventsListing));
        lv.setTextFilterEnabled(true);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        try {
        	// The position is used directly as the array index, which holds only because this list
        	// has no header row.
        	String contentId = eventsListing.getJSONObject(position).getString("contentId");
        	
            Intent i = new Intent (this, EventDetail.class);
            i.putExtra("cId", contentId);

            // The dialog stays up while EventDetail starts and is closed in onPause once this
            // activity leaves the foreground.
            myProgressDialog = ProgressDialog.show(DirectoryDetailRelatedEvents.this, "Please wait...", "Loading...", true);
            startActivity(i);
        	
        } catch (JSONException e) {
            
        }
    }
    
    @Override
    protected void onPause() {
        // Null until the first tap creates a dialog.
        if (myProgressDialog != null) {
        	myProgressDialog.dismiss();
        }
        super.onPause();
    }
    
    public void setTitleSearchHandler() {
        // The search icon belongs to the custom title layout, so the lookup can return null and is
        // checked before use.
        ImageView seachIcon = (ImageView) findViewById(R.id.headerSearch);
        if (seachIcon != null) {
	        seachIcon.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	DirectoryDetailRelatedEvents.this.onSearchRequested();
	            }
	        });
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		// The ids added here (HOME 1, SETTINGS 2, the literal 115) must match the cases in
		// onOptionsItemSelected.
		menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
		if (!Utils.isApplicationBlocked()) {
	        menu.add(0, 115, 0, R.string.global_search).setIcon(R.drawable.ic_menu_search);
	        
	        menu.add(0, SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);
		}
        
        
        return result;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case HOME:
	        Intent a = new Intent().setClass(this, Mumbaikar.class);
	        // CLEAR_TOP with SINGLE_TOP brings back an existing Mumbaikar activity and closes the
	        // ones above it, instead of stacking a new copy.
	        a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(a);
		      break;
		case SETTINGS:
	        Intent i = new Intent().setClass(this, AppSettings.class);
	        startActivity(i);
		      break;
		case 115:
            // Typed keys then start a local search; the search UI is also opened straight away.
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL) ;
        	onSearchRequested() ;
	      break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
    
	
	protected void setTitleAndContentView() {
		// The custom title must be requested before setContentView, and its layout set with
		// setFeatureInt only after it, or Android rejects the call.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.listing);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        setTitleSearchHandler();
	}

}
