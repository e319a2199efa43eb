/*
 * Shows a single record as a marker on a map centred on its coordinates and, through setPopup, a
 * dialog describing it with a link to its directory entry. Callers set the static record before
 * starting the activity. onCreate calls BaseMapActivity's mapInit and then adds one MapOverlays
 * marker built from the record's latitude, longitude and title to the inherited overlay list. The
 * options menu adds local search and a locate-me action, which runs only when the inherited
 * provider is set.
 */
package fli069.com.mumbaikar.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import drawable.MapOverlays;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.directory.DirectoryDetail;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Utils;

public class MapDetail extends BaseMapActivity {
	private static double latitude;
	private static double longitude;
	/**
	 * Set by the caller; onCreate reads its coordinates and title, and setPopup reads it again for
	 * the dialog and its contentId.
	 */
	public static JSONObject record;
	
	/** Menu IDs. */
	private static final int HOME = 1;
	private static final int SETTINGS = 2;
	private static final int LOCATEME = 3;
	private static final int GLOBAL_SEARCH = 115;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The inherited thisContext is what the static setPopup uses to build its dialog and start
		// DirectoryDetail.
		this.thisContext = this;
		
		//Update the title's custom view
	    setTitleAndContentView();
		
		if(Utils.isApplicationBlocked())
        	Utils.buildAlertMessageTestModeExpired(this);
        else {
        	// mapInit runs before the lines below, which use the inherited mapView, drawable and
        	// mapOverlays.
        	mapInit();
	    	
	    	itemizedOverlay = new MapOverlays(drawable, "details");
	    	
	    	//Get the map controller
			mapController = mapView.getController();
			mapController.setZoom(15); // Zoom 1 is world view
	    	
			// If record is null or lacks latitude, longitude or title, the Throwable catch ends
			// this block quietly and the map shows no marker.
			try {
		    	latitude = record.getDouble("latitude");
		    	longitude = record.getDouble("longitude");
		    	// GeoPoint takes integer microdegrees, so each coordinate is multiplied by one
		    	// million and truncated; a latitude of 19.5 becomes 19500000.
		    	GeoPoint point = new GeoPoint(
			            (int) (latitude * 1e6),
			            (int) (longitude * 1e6));
				OverlayItem overlayitem = new OverlayItem(point, record.getString("title"), String.valueOf(0));
				
			    mapController.setCenter(point);
			    
			    // The overlay holds the single item and is then added to the map's overlay list,
			    // which is what draws the marker.
			    itemizedOverlay.addOverlay(overlayitem);
				mapOverlays.add(itemizedOverlay);
			} catch (Throwable t) {
			}
        }
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

        menu.add(0, HOME, 0, R.string.home)
        .setIcon(R.drawable.ic_menu_home);
        
        //If the application is in expired status, just remove the menu items
		if(!Utils.isApplicationBlocked()) {
        	menu.add(0, GLOBAL_SEARCH, 0, R.string.global_search)
            .setIcon(R.drawable.ic_menu_search);
        	menu.add(0, LOCATEME, 0, R.string.locate_me)
	           .setIcon(R.drawable.ic_menu_mylocation);
        	menu.add(0, SETTINGS, 0, R.string.settings)
               .setIcon(R.drawable.ic_menu_settings);
        }

        return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
			case HOME:
	        	startActivity(new Intent()
	                 .setClass(this, Mumbaikar.class)
	                 .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                		Intent.FLAG_ACTIVITY_SINGLE_TOP));
	            return true;
	        case GLOBAL_SEARCH:
	        	setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		    	onSearchRequested();
	            return true;
	        case LOCATEME:
	        	// Without a provider the item does nothing but is still reported as handled.
	        	if (provider != null) {
	        		locateMe();
	        	}
	        	return true;
	        case SETTINGS:
	        	startActivity(new Intent()
	                 .setClass(this, AppSettings.class));
	            return true;
	        }
	
	        return super.onOptionsItemSelected(item);
	}
	
	//Modified class derived from the base BaseMapActivity for custom implementation of popups, etc
	//Function to load the record details into popup dialog
	public static boolean setPopup(OverlayItem item) {
		// Builds the dialog from the static record and thisContext rather than from the passed
		// item, so it can be called without an activity instance.
		AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
	    
	    // Set the dialog content view
	    View mapDetailView = new setDialogView(thisContext, record);
		builder.setView(mapDetailView);
	    
	    builder.setPositiveButton("More details", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // contentId stays null when the record lacks it, and the button then only
	            	   // closes the dialog.
	            	   String contentId = null;
	            	   try{
	            		   contentId = record.getString("contentId");
	            	   } catch(JSONException e) {}
	            	   if(contentId != null) {
		            	   Intent i = new Intent(thisContext, DirectoryDetail.class);
		   				   i.putExtra("cId", contentId);
		   				   thisContext.startActivity(i);
	            	   }
	               }
	           })
	           .setNegativeButton("Close", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    // Get the AlertDialog from create()
	    AlertDialog alertDialog = builder.create();
	    alertDialog.show();
	    
	  return true;
	}
	
	protected void setTitleAndContentView() {
    	// The custom title is requested before setContentView and set after it, then the inherited
    	// search handler is attached to the title's icon.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.map);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
    	setTitleSearchHandler();
    }
}
