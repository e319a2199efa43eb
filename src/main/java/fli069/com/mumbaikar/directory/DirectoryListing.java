/*
 * Lists directory records of type "d" for one category near a centre point, loading them from the
 * server one page at a time. onCreate finds the centre from the current location when none is set,
 * and loadViewData then calls loadListingWithImages, which asks getContentList for the page
 * starting at the loaded count and appends it to recordListing. loadListData rebuilds the adapter
 * with a header row and adds or removes a load-more footer by comparing the loaded and total
 * counts. The records, count and centre are static, so they survive across instances and are
 * reused when currentLoadedRecordsCount is non-zero. A tap opens DirectoryDetail, and the map menu
 * item hands the same array to MapListing.
 */
package fli069.com.mumbaikar.directory;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.AppSettings;
import fli069.com.mumbaikar.common.BaseListActivity;
import fli069.com.mumbaikar.common.MapListing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import utils.CustomListAdapter;
import utils.Utils;

public class DirectoryListing extends BaseListActivity {
	private static final int SHOWONMAP = Menu.FIRST + 2;
	
	/**
	 * Static and handed to MapListing by reference from the map menu item.
	 */
	private static JSONArray recordListing = new JSONArray();
	/**
	 * Set to recordListing.length() after each fetch and used as the offset for the next page.
	 */
	static public int currentLoadedRecordsCount = 0;
	static public int distanceRange = 50000;
	/**
	 * A centre of exactly 0,0 counts as unset, and only then is the current location looked up.
	 */
	static public double centerLatitude = 0.00;
	static public double centerLongitude = 0.00;    	

	private View loadMoreFooter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        setCategorySettings();
        setTitleAndContentView(catId);
        
        if (Utils.isApplicationBlocked()) {
        	Utils.buildAlertMessageTestModeExpired(this);
        } else {      
        	// A fresh start may look up the location; a restored instance instead takes
        	// totalRecordsCount from the saved bundle.
        	if (savedInstanceState == null) {      		
                if (centerLatitude == 0.00 && centerLongitude == 0.00) {
                	// If the lookup throws, the centre stays at 0,0 and the query goes out with
                	// those values.
                	try {
	    				GeoPoint myGeoPoint = Utils.getMyLocation.getMyCurrentLocation(this);
	    				// The GeoPoint stores microdegrees, so 19076090 / 1000000 gives about
	    				// 19.07609 degrees.
	    				centerLatitude = (float) (myGeoPoint.getLatitudeE6()) / 1000000;
	    				centerLongitude = (float) (myGeoPoint.getLongitudeE6()) / 1000000;
                    } catch (Throwable th) {
          

                    }
                }
        	} else {
            	totalRecordsCount = savedInstanceState.getInt("totalRecordsCount");            	
        	}

            loadViewData();
        }

    }
    
    protected void loadViewData () {
        // A zero count starts a new array; otherwise the pages already loaded are kept and shown
        // again.
        if (currentLoadedRecordsCount == 0) {
        	recordListing = new JSONArray();
        } // otherwise keep the records already loaded
        
        checkInternetConnectivity();
        
        // Only a flag value of 1 fetches and builds the list; any other value leaves the list
        // without an adapter here.
        if (internetAvilable == 1) {
        	loadListingWithImages(0);
        }    	
    }
    
    public void loadListingWithImages(int offset) {    
        // The server is called only when the requested offset equals the loaded count: with 20
        // loaded, the button passes 20 and fetches offset=20, while loadViewData passes 0 and just
        // rebuilds from memory.
        if (offset == currentLoadedRecordsCount) {
	        String params =  "type=d&offset=" + String.valueOf(currentLoadedRecordsCount) +
	        "&latitude=" + String.valueOf(centerLatitude) + "&longitude=" + String.valueOf(centerLongitude) + 
	        "&distance=" + String.valueOf(distanceRange) + "&catid=" + String.valueOf(catId);

	        // The existing array is passed in and the result replaces it, so the count is then
	        // read from the combined array.
	        recordListing = loadUrlData(Utils.getServerUrl("getContentList", params), recordListing);
	        currentLoadedRecordsCount = recordListing.length();
	
	        loadListData();
        } else {
	        loadListData();
        }
    }
    
    private void loadListData(){
        List<String> list = new ArrayList<String>();
        if (recordListing.length() > 0) {
            // The header is added only once, so list position 0 is always the header row.
            ListView lv = getListView();
            
        	/**
        	 * Add header for the first time.
        	 */
		    if (lv.getHeaderViewsCount() <= 0) {			
		
		    	Utils.addHeaderRow addHeader = new Utils.addHeaderRow(this, catId, "Listing");
		        lv.addHeaderView(addHeader);		    	
		    }

	    	/**
	    	 * Collect the titles to show in the list
	    	 */
        	for (int i=0; i<recordListing.length(); i++) {
        		try {
					list.add(recordListing.getJSONObject(i).getString("title"));
				} catch (JSONException e) {
					Log.e("Error: ", "Error while creating List array");
				}
        	}

        	/**
        	 * When there are more than 20 records in total, show the load more button
        	 * while records remain to be loaded, and remove it once all are loaded.
        	 */
        	if (totalRecordsCount > 20) {
        		// With 45 in total and 20 loaded, the footer is added once; after the third page
        		// brings the count to 45, it is removed.
        		if (currentLoadedRecordsCount < totalRecordsCount && lv.getFooterViewsCount() == 0) {
	        			View footerView = getLayoutInflater().inflate(R.layout.load_more, null);
	        			lv.addFooterView(footerView);
	        			loadMoreFooter = footerView;
	        			addMoreListner();
	        			
	        			loadmoreAdded = 1;
        		} else if (currentLoadedRecordsCount >= totalRecordsCount && loadmoreAdded == 1) {
	        		lv.removeFooterView(loadMoreFooter);
        		}
        	}

            // A new adapter is built on each call from the full title list.
            setListAdapter(new CustomListAdapter(this, R.layout.row_with_image, list, recordListing));
            
            /**
             * Once the list is loaded, move the selection to where the load more button was pressed
             */
            if (currentlyVisibleChilds != 0) {
	            if (currentlyVisibleChilds > currentlyVisibleChilds - 1) {
	            	// With 20 loaded before the click and 8 rows on screen, the selection moves to
	            	// 20 - 8 + 2 = 14, placed at the top.
	            	lv.setSelectionFromTop(setFocusLocation - currentlyVisibleChilds + 2, 0);
	            }
            }
            // Reset so that a later rebuild does not move the selection again.
            setFocusLocation = 0;
            
            lv.setTextFilterEnabled(true);        	
        		
        } else {
        	// With no records, a status image (code 3) is shown instead of the list.
        	Utils.setViewElementsFromStatus(DirectoryListing.this, (ImageView) findViewById(R.id.statusImage), 3);        	
        }
    }
    
    private void addMoreListner() {
	    // Called right after the footer is added; a click records the visible row count and the
	    // loaded count, then asks for the page at that count, which passes the offset check.
	    Button ok = (Button) findViewById(R.id.loadMoreButton);
	    ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				 currentlyVisibleChilds = getListView().getChildCount();				    	
				 setFocusLocation = currentLoadedRecordsCount;				
		         loadListingWithImages(currentLoadedRecordsCount); 
			}
	   });    	    	
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Position 0 is the header row, so record i is at position i + 1 and is read with position
        // - 1.
        if (position > 0) {
	        try {
	        	String contentId = recordListing.getJSONObject(position - 1).getString("contentId");
	        	
	            Intent i = new Intent (this, DirectoryDetail.class);
	            i.putExtra("cId", contentId);
	            // The category travels to DirectoryDetail through a static field, not the intent.
	            DirectoryDetail.categoryId = catId;

	            myProgressDialog = ProgressDialog.show(DirectoryListing.this, "Please wait...", "Loading...", true);
	            startActivity(i);
	        	
	        } catch (JSONException e) {
	            
	        }
        }
    }
    
    @Override
    protected void onPause() {
        if (myProgressDialog != null) {
        	myProgressDialog.dismiss();
        }
        super.onPause();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Menu.FIRST is 1, so SHOWONMAP is 3. HOME (1), SETTINGS (2) and the literal id 115 must stay
		// distinct from it and match the cases below.
		menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
		if (!Utils.isApplicationBlocked()) {
			menu.add(0, 115, 0, R.string.global_search).setIcon(R.drawable.ic_menu_search);
			menu.add(0, SHOWONMAP, 0, R.string.show_on_map).setIcon(R.drawable.ic_menu_mapmode);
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
	        a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(a);
		      break;
		case SETTINGS:
	        Intent i = new Intent().setClass(this, AppSettings.class);
	        startActivity(i);
		      break;
		case 115:
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL) ;
        	onSearchRequested() ;
	      break;
		case SHOWONMAP:
			
			Intent mapIntent = new Intent(this, MapListing.class);
			// The records are passed through a static field, and the type extra "d" matches the
			// one used in the list query.
			MapListing.recordListing = recordListing;
			mapIntent.putExtra("catId", catId);
			mapIntent.putExtra("type", "d");
			startActivity(mapIntent); 
		      break;			
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}



}
