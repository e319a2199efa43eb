/*
 * Shows the records of one type and category as markers on a map, and reloads them from the server
 * for the area the user is viewing. onCreate takes catId and type from the launching intent, or
 * from saved state after a restart. loadViewData then either refreshes or draws markers from the
 * records already held. refreshMap measures the visible area, fetches records through loadUrlData
 * into the static recordListing and redraws them with addOverlays. Each marker's snippet is its
 * index in that array, which lets the static setPopup show the record behind a tapped marker. The
 * list-view menu hands the centre and radius to the directory or incident listing.
 */
package fli069.com.mumbaikar.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import drawable.MapOverlays;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.directory.DirectoryDetail;
import fli069.com.mumbaikar.directory.DirectoryListing;
import fli069.com.mumbaikar.incidents.IncidentListing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import url.handlers.JsonHandler;

import utils.Utils;

public class MapListing extends BaseMapActivity {

	protected ProgressDialog myProgressDialog;
	
	private static final int REFRESHMAP = (Menu.FIRST + 3);
	private static final int LISTVIEW = (Menu.FIRST + 4);

	private GeoPoint setWithCenterGeoPoint;
	
	/**
	 * Shared by addOverlays, setPopup and loadUrlData; loadUrlData appends to it, so it must be
	 * emptied before a new fetch.
	 */
	public static JSONArray recordListing;
	/**
	 * Taken from the map on each refresh, so the next instance opens at the same zoom.
	 */
	public static int zoomLevel = 11;
	/**
	 * Stays 0 until a refresh; the list-view menu passes a centre on only when both values are
	 * above 0.
	 */
	public static double centerLatitude = 0;
	public static double centerLongitude = 0;
	public static JSONObject jsonRecord = new JSONObject(); 
	
	private String params = "";
	private static String searchTerm = null;
	private JsonHandler jsonHandler = new JsonHandler();
	private int catId = 0;
	private int centerAdded = 0;
	/**
	 * Search radius in metres, as Location.distanceTo returns; 50000 is used until the first
	 * refresh measures the screen.
	 */
	private int distanceRange = 50000;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisContext = this;
        setTitleAndContentView();
        if (Utils.isApplicationBlocked()){
    		Utils.buildAlertMessageTestModeExpired(this);
    	} else {
        
    	        // Extras are read only on first launch; after a restart the values come from
    	        // onSaveInstanceState.
    	        if (savedInstanceState == null) {
    		        Bundle extras = getIntent().getExtras(); 
    		        catId = extras.getInt("catId");
    		        type = extras.getString("type"); 
    	        } else {
    		        catId = savedInstanceState.getInt("catId");	
    		        type = savedInstanceState.getString("type");
    	        }
    	    loadViewData();
    	 }
    }

    protected void loadViewData(){
    
	        mapInit();
	        itemizedOverlay = new MapOverlays(drawable, "listing");
	        
	        mapController = mapView.getController();
	        mapController.setZoom(zoomLevel);
	        
	        addLocationManager();
	        // Otherwise markers are drawn from records left in the static recordListing, without a
	        // new fetch.
	        if (centerAdded == 1){
	        	refreshMap();
	        } else {
	        	addOverlays();
	        }
	        
	 }
    
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) { 
    	
    	savedInstanceState.putString("type", type); 
    	savedInstanceState.putInt("catId", catId);
    	 
    	super.onSaveInstanceState(savedInstanceState);
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
		if (!Utils.isApplicationBlocked()){
			menu.add(0, 115, 0, R.string.global_search).setIcon(R.drawable.ic_menu_search);
			menu.add(0, REFRESHMAP, 0, R.string.reload_map).setIcon(R.drawable.ic_menu_mapmode);
			menu.add(0, LOCATEME, 0, R.string.locate_me).setIcon(R.drawable.ic_menu_mylocation);
			menu.add(0, LISTVIEW, 0, R.string.listing_view).setIcon(R.drawable.ic_menu_list);
			menu.add(0, SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);
		}
        return result;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case HOME:
	        	startActivity(new Intent().setClass(MapListing.this, Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	            return true;
	        case 115:
	            // set the search results to come back to this activity
	            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	            onSearchRequested();
	            return true;
	        case REFRESHMAP:
	        	if (Utils.checkInternetConnectivity(this)){
	        		refreshMap();
	        	}
	            return true;
	        case LISTVIEW:
	        	myProgressDialog = ProgressDialog.show(this, "Please wait...","Loading...", true);
    	    	// Type "d" opens the directory listing and "i" the incident listing. Each gets the
    	    	// current radius, a record count reset to 0 and the category as extra p.
    	    	if (type != null){
    	    		if (type.equals("d")){
    	    			Intent intent = new Intent(this, DirectoryListing.class);
    	    			DirectoryListing.distanceRange = distanceRange;
    	    			DirectoryListing.currentLoadedRecordsCount = 0;
    	    			// The centre is passed only when both coordinates are positive, the same
    	    			// rule refreshMap applies before fetching.
    	    			if (centerLatitude > 0 && centerLongitude > 0){
    	    				DirectoryListing.centerLatitude = centerLatitude;
    	    				DirectoryListing.centerLongitude = centerLongitude;
    	    			}
    	    			intent.putExtra("p", catId);
    	    			startActivity(intent);
    	    		} else if (type.equals("i")){
    	    			Intent intent = new Intent(this, IncidentListing.class);
    	    			IncidentListing.distanceRange = distanceRange;
    	    			IncidentListing.currentLoadedRecordsCount = 0;
    	    			if (centerLatitude > 0 && centerLongitude > 0){
    	    				IncidentListing.centerLatitude = centerLatitude;
    	    				IncidentListing.centerLongitude = centerLongitude;
    	    			}
    	    			intent.putExtra("p", catId);
    	    			startActivity(intent);
    	    		}
    	    	}
	            return true;
	        case SETTINGS:
	        	startActivity(new Intent().setClass(MapListing.this, AppSettings.class));
	            return true;
	        case LOCATEME:
	        	// With no provider the user is asked to enable one and setProvider runs again.
	        	// Otherwise a disabled GPS only triggers a warning, and locateMe still runs.
	        	if (provider == null){
					Utils.buildAlertMessageNoLocationProvider(this,"No location provider methods are selected, do u want to enable now? ");
    	        	setProvider();
    	        } else {
    	        	if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    	        		Utils.buildAlertMessageNoLocationProvider(this,"Your GPS seems to be disabled, do you want to enable it?");
    	        	}
    	        	locateMe();
    	        }
	            return true;
	        default: 
	        	return super.onOptionsItemSelected(item);
        }
    }

	public void refreshMap() {

		// Reads the current centre and zoom so the fetch matches what is on screen.
		setWithCenterGeoPoint = mapView.getMapCenter();
		zoomLevel = mapView.getZoomLevel();
		
		// distance from the center to the edge of the visible map
		int spanLongitude = mapView.getLongitudeSpan();
		int adjustLon = (spanLongitude / 2);
		
		int longProvided = setWithCenterGeoPoint.getLongitudeE6();
		// Adding half the visible longitude span to the centre gives a point on the right edge at
		// the same latitude. With a span of 40000 microdegrees at latitude 19, that point is 0.02
		// degrees east, and distanceTo gives about 2100 metres.
		longProvided = longProvided + adjustLon; 

		Location locationTop = new Location("t");
		locationTop.setLatitude((float)(setWithCenterGeoPoint.getLatitudeE6()) / 1E6);
		locationTop.setLongitude((float)(longProvided) / 1E6);
		
		Location locationCenter = new Location("c");
		locationCenter.setLatitude((float)setWithCenterGeoPoint.getLatitudeE6() / 1E6);
		locationCenter.setLongitude((float)setWithCenterGeoPoint.getLongitudeE6() / 1E6);
		
		distanceRange = (int)locationCenter.distanceTo(locationTop);
		centerLatitude = setWithCenterGeoPoint.getLatitudeE6() / 1E6;
		centerLongitude = setWithCenterGeoPoint.getLongitudeE6() / 1E6;
		
		// The fetch runs only when both centre coordinates are positive; otherwise the old markers
		// and records stay as they are.
		if (centerLatitude > 0 && centerLongitude > 0){
	
			params = "type=" + type + "&search=" + (searchTerm == null ? "" : searchTerm) + "&latitude=" + String.valueOf(centerLatitude) + "&longitude=" + String.valueOf(centerLongitude) + "&distance=" + String.valueOf(distanceRange) + "&catid=" + String.valueOf(catId);
			// Emptied first because loadUrlData appends rather than replaces.
			recordListing = new JSONArray();
	        loadUrlData(Utils.getServerUrl("getContentList",params));
	        itemizedOverlay.clearOverlay();
	        mapController.setCenter(setWithCenterGeoPoint);
	        // Set before addOverlays so the map keeps the user's centre instead of jumping to each
	        // record.
	        centerAdded = 1;
	        addOverlays();
	
		}
        
	}
	
	@Override
	protected void onPause() {
		// Dismisses the dialog from the list-view menu, since this activity pauses when the
		// listing screen opens.
		if (myProgressDialog != null){
			myProgressDialog.dismiss();
		}
		super.onPause();
	}
	
	public void addOverlays(){
		
		// An empty array draws nothing and does not attach the overlay.
		if (recordListing.length() > 0){
      		for(int i = 0; i < recordListing.length(); i++) { 
      			try{
      				double latitude = recordListing.getJSONObject(i).getDouble("latitude");
					// A latitude or longitude of exactly 0 marks a record with no position, and
					// that record is skipped.
					if (latitude != 0){
						double longitude = recordListing.getJSONObject(i).getDouble("longitude");
						if (longitude != 0){
							GeoPoint point = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
						    // The snippet carries the record's index i as text, and setPopup
						    // parses it back to find the record.
						    OverlayItem overlayitem = new OverlayItem(point, recordListing.getJSONObject(i).getString("title"), String.valueOf(i));
						    if (centerAdded == 0){
						    	// Before any refresh, the map is recentred on each placed record
						    	// in turn and ends on the last one.
						    	mapController.setCenter(point);
						    }
						    itemizedOverlay.addOverlay(overlayitem);
						}
					}
      			} catch(JSONException err) {
		    		// A record missing a field is logged and skipped, and the loop goes on with
		    		// the next one.
		    		Log.e("Error: ","Error while creating List array");
		    	}
      		}
      		
      		// Added once: a refresh refills the overlay that is already on the map.
      		if (!mapOverlays.contains(itemizedOverlay)){
      			mapOverlays.add(itemizedOverlay);
      		}
      		
		}
		
	}
	
	public void addLocationManager(){
        
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        setProvider();

	}
	
	public static boolean setPopup(OverlayItem item){

		// This is the snippet index written by addOverlays; if the lookup fails, jsonRecord keeps
		// whatever record it held before.
		int idx = Integer.parseInt(item.getSnippet());
		try { 
			jsonRecord = recordListing.getJSONObject(idx);
      	} catch(JSONException err) {}
      	
      	// Uses the static thisContext, so the dialog belongs to whichever instance last set it in
      	// onCreate.
      	AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);  
  		builder.setView(new setDialogView(thisContext, jsonRecord));
      	
      	builder.setPositiveButton("More details", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {  
					
			    	String cId = null;
			    	try{ 
			    		cId = jsonRecord.getString("contentId");
			      	} catch(JSONException err) {}
			    	// The detail screen opens only when the record has a contentId.
			    	if (cId != null){
			    		Intent i = new Intent(thisContext, DirectoryDetail.class);
						i.putExtra("cId", cId);
						thisContext.startActivity(i);
			    	}
	
				}
      	});
      	
      	builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
      	});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
      	
	    // Always returns true once the dialog is shown.
	    return true;           
	}
	
	protected void loadUrlData(String url){ 
		
		// The response's list array is appended item by item. A missing list is logged and adds
		// nothing, and an item that is not an object is logged and skipped.
		JSONObject jsonResponce = Utils.logErrorCode(jsonHandler.getHttpJson(url));
		JSONArray JsonArrayrecordListing = new JSONArray();
		try{
			JsonArrayrecordListing = jsonResponce.getJSONArray("list");
      	} catch(JSONException err) {
      		Log.e("Error: ","Error while creating Json array");
      	}
		
		for (int i=0; i<JsonArrayrecordListing.length(); i++){
	
			try{
				recordListing.put(JsonArrayrecordListing.getJSONObject(i));
	  		} catch(JSONException err) {
			    Log.e("Error: ","Error while creating Json array");
			} 
			
		}
		
	}
	
	protected void setTitleAndContentView() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom title is requested before setContentView and its layout is set after it, as
		// Android requires.
		setContentView(R.layout.map);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		setTitleSearchHandler();
    }

}
