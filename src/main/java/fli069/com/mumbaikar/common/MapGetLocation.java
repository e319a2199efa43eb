/*
 * Lets the user pick a point on a map by tapping it, and hands that point to the incident-posting
 * screen. The pick lives in the static myGeoPoint, so a later visit opens centred on the last
 * pick. loadViewData centres the map there and draws one marker, and each tap moves both the field
 * and the marker. Sending, through the button or the menu item, copies the point into
 * IncidentPost.myGeoPoint and closes the screen. When Utils.isApplicationBlocked() is true,
 * onCreate only builds an alert, and the map, marker and button are never set up.
 */
package fli069.com.mumbaikar.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.incidents.IncidentPost;

import java.util.ArrayList;
import java.util.List;

import utils.Utils;

public class MapGetLocation extends MapActivity {

	Drawable drawable;
	MapView mapView;
	MapController mapController;
	LinearLayout linearLayout;
	List<Overlay> mapOverlays;
	MapOverlays itemizedOverlay;
	
	/**
	 * Static, so the pick outlives this activity instance; the overlay's tap handler also writes
	 * it.
	 */
	public static GeoPoint myGeoPoint;
	
	public static Context thisContext;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	thisContext = this;
    	setTitleAndContentView();
    	if (Utils.isApplicationBlocked()){
    		Utils.buildAlertMessageTestModeExpired(this);
    	} else {
    		loadViewData();
    	}
    }
    
    protected void loadViewData(){
    	
        linearLayout = (LinearLayout)findViewById(R.id.zoomview);
        mapView = (MapView)findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapView.setSatellite(false);
      
        mapOverlays = mapView.getOverlays();
        drawable = this.getResources().getDrawable(R.drawable.marker_incident);
        itemizedOverlay = new MapOverlays(drawable);
        
        mapController = mapView.getController();
        mapController.setZoom(15);
        
        // default position when no point has been picked yet
        if (myGeoPoint == null){
        	// GeoPoint takes microdegrees, so this is latitude 19.010271, longitude 72.818861.
        	myGeoPoint = new GeoPoint(19010271, 72818861);
        }
        mapController.setCenter(myGeoPoint);
        setPoint();
        
        mapOverlays.add(itemizedOverlay); 
        
        Button btnSendLocation = (Button)findViewById(R.id.btnSendLocation);
        btnSendLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendLocation();
			}
		});
        
    }
    
    /**
     * Keeps exactly one marker: the old item is dropped before the one at myGeoPoint is added, and
     * populate() inside addOverlay makes the overlay redraw from the new list.
     */
    private void setPoint(){
        itemizedOverlay.clearOverlay();
        OverlayItem overlayitem = new OverlayItem(myGeoPoint, "", "");
        itemizedOverlay.addOverlay(overlayitem);
    }
    
    private void sendLocation(){

    	// The point goes back through IncidentPost's static field before finish(), because no
    	// result intent is set.
    	IncidentPost.myGeoPoint = myGeoPoint;
    	finish();

    }
    
	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void setTitleAndContentView() {
		// The custom title must be requested before setContentView, and its layout is set with
		// setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.map_get_point);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		setTitleSearchHandler();
    }
    
    public void setTitleSearchHandler(){
    	ImageView seachIcon = (ImageView)findViewById(R.id.headerSearch);
        // The search icon is wired only when the layout contains it; tapping it starts the
        // activity's search.
        if(seachIcon!= null){
        	seachIcon.setOnClickListener(new View.OnClickListener() {
    	    	public void onClick(View v) {
    	    			onSearchRequested();
    	    	}
        });
        }
    }
    
    private final static int SEND_LOCATION = Menu.FIRST;
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		if (!Utils.isApplicationBlocked()){
			menu.add(0, SEND_LOCATION, 0, R.string.save_location).setIcon(R.drawable.ic_menu_save_my_location);
		}
        return result;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case SEND_LOCATION:
	        	sendLocation();
	            return true;
	        default: 
	        	return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Item list behind the picker's single marker; ItemizedOverlay reads it through size() and
	 * createItem() whenever populate() runs.
	 */
	public class MapOverlays extends ItemizedOverlay {
		
	    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>(); 
	    private float downX, downY; //Where the finger went down, to tell a tap from a drag
	      
	    public MapOverlays(Drawable defaultMarker) {
	    	// boundCenterBottom anchors the marker's bottom centre on the point, so the tip of the
	    	// pin sits on the picked spot.
	    	super(boundCenterBottom(defaultMarker));
	    }
	    
	    public void clearOverlay() { 
	    	mOverlays.clear(); 
	        // Clears the remembered focused item so the overlay does not keep pointing at an index
	        // that was just removed.
	        setLastFocusedIndex(-1); 
	    } 
	    
	    public void addOverlay(OverlayItem overlay) { 
	   	    mOverlays.add(overlay);
	   	    populate();
	    }    
	    
		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}
	
		@Override
		public int size() {
			 return mOverlays.size();
		}

	    public boolean onTouchEvent(MotionEvent event, MapView mapView) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            }
            // on finger up after a tap, not a drag that pans the map, move the marker to the touched position
            int slop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
            // A tap is an up event that stays within the touch slop of the down position on both
            // axes. With a slop of 16, down at (100,100) and up at (110,105) moves the marker, but
            // up at (140,100) does not.
            if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) { 
                // The projection turns the screen pixel under the finger into microdegrees for the
                // current centre and zoom.
                myGeoPoint = mapView.getProjection().fromPixels(
                     (int) event.getX(), 
                     (int) event.getY()
                 ); 
                setPoint();
            }                            
            // Returning false leaves the event to the map view, so panning and zooming still work
            // after a tap.
            return false;
        }
		
	}

}
