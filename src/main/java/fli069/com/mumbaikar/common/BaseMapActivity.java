/*
 * Base class for map screens. mapInit binds the MapView and picks a marker drawable from the
 * static type. setProvider chooses the best enabled location provider, and locateMe centres the
 * map on the last known position and adds an overlay that animates to the first live fix. onStart
 * and onStop register and remove the location listener when both a provider and a listener exist.
 * locationManager and mapController are never assigned here, so a subclass must set them before
 * setProvider or locateMe. setDialogView builds a record row that opens DirectoryDetail through
 * the static thisContext.
 */
package fli069.com.mumbaikar.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import drawable.MapOverlays;

import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.directory.DirectoryDetail;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ImageLoader;
import utils.Utils;

public class BaseMapActivity extends MapActivity {
	protected MapView mapView;
	protected MapController mapController;
	protected LinearLayout linearLayout;
	protected List<Overlay> mapOverlays;
	protected LocationManager locationManager;
	protected LocationListener locationListner;
	protected Drawable drawable;
	protected MapOverlays itemizedOverlay;
	protected Criteria criteria;
	protected String provider; 

	/**
	 * Not assigned here; setDialogView's title click uses it to start DirectoryDetail.
	 */
	protected static Context thisContext;

	protected static final int SETTINGS = Menu.FIRST + 1;
	protected static final int HOME = Menu.FIRST + 0;
	protected static final int LOCATEME = Menu.FIRST + 2;

	//this type should be changed for each list, i - incident, d - directory
	public static String type = "d";
	
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    protected void mapInit() {	
    	linearLayout = (LinearLayout)findViewById(R.id.zoomview);
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);

		mapOverlays = mapView.getOverlays();
		// A type other than "d" or "i" leaves drawable unchanged, which is null unless it was set
		// earlier.
		if (type.equals("d")) {
			drawable = this.getResources().getDrawable(R.drawable.marker_listing);
		} else if (type.equals("i")) {
			drawable = this.getResources().getDrawable(R.drawable.marker_incident);
		} else if (type.equals("d")) {
			drawable = this.getResources().getDrawable(R.drawable.marker_default);
		}
	}

	protected void locateMe() {
		try {
            // The listener is only created here; it starts receiving updates at the next onStart,
            // which registers it once provider is also set.
            locationListner = new MyLocationListener();
            
            // A null provider makes getLastKnownLocation throw IllegalArgumentException, and a
            // missing permission throws SecurityException; both are caught below and the map is
            // left as it was.
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                // Converts degrees to the integer microdegrees GeoPoint expects; for example, a
                // latitude of 19.076 becomes 19076000, and the cast truncates any remaining
                // fraction.
                GeoPoint initGeoPoint = new GeoPoint(
                    (int)(location.getLatitude()*1E6),
                    (int)(location.getLongitude()*1E6));
                
                List<Overlay> overlays = mapView.getOverlays();
                MyLocationOverlay myLocationOverlay = new MyLocationOverlay(this, mapView);
                overlays.add(myLocationOverlay);
                myLocationOverlay.enableMyLocation();
                // Runs later, on the first live fix, and zooms to level 16; setCenter below moves
                // the map at once to the last known position.
                myLocationOverlay.runOnFirstFix(new Runnable() {
                    public void run() {
                        mapController.animateTo(myLocationOverlay.getMyLocation());
                        mapController.setZoom(16);
                    }
                });
                mapController.setCenter(initGeoPoint);
            }
		} catch (SecurityException e) {
		    	
		} catch (IllegalArgumentException e) {
			
	    }
    }
	
	protected void setProvider() {
		criteria = new Criteria();
		// Prefers fine accuracy at low power, allows a provider that may cost money, and needs no
		// altitude or bearing.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		// With enabledOnly set to true, provider can be null when no matching provider is enabled,
		// and then onStart registers nothing.
		provider = locationManager.getBestProvider(criteria, true);
	}

	protected class MyLocationListener implements LocationListener {
        public void onLocationChanged(Location argLocation) {
			GeoPoint myGeoPoint = new GeoPoint(
					(int)(argLocation.getLatitude()*1E6),
					(int)(argLocation.getLongitude()*1E6));
			// Pans to each new fix without changing the zoom level.
			mapController.animateTo(myGeoPoint);
        }

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, 
				Bundle extras) {}
	}
    
	public void onStop() {
	    super.onStop();
	    if (provider != null && locationListner != null) {
			locationManager.removeUpdates(locationListner);
	    }
	}
	
	public void onStart() {
	    super.onStart();
	    if (provider != null && locationListner != null) {
			// Asks for updates at most every 6000 ms, with a minimum distance of 0 metres.
			locationManager.requestLocationUpdates(provider, 6000l, 0.0f, locationListner);
	    }
	}

	// Title related event handlers starts
	public void setTitleSearchHandler() {
		ImageView seachIcon = (ImageView) findViewById(R.id.headerSearch);
		if (seachIcon != null) {
			seachIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { 
					onSearchRequested();
				}
			});
		}
	}

	protected static class setDialogView extends LinearLayout{
		 /**
		  * Replaced by the record passed to the constructor.
		  */
		 JSONObject jsonRecord = new JSONObject();

		 public setDialogView(Context context, JSONObject record){
			 super(context);
			 jsonRecord = record;
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.row_with_image, this);
			
			// Source and target patterns passed to Utils.getFormatedDate for the "pubDate" field.
			String pubDateSourceFormat = "EEE, dd MMM yyyy hh:mm:ss";
			String pubDateDestFormat = "EEE, dd yyyy";
			
			// Stays null when "thumbUrl" is missing, and then the thumbnail and its background are
			// hidden.
			String url = null;
			try {
				url =  jsonRecord.getString("thumbUrl");
			} catch (JSONException e) {}
			
			TextView titleView =  (TextView) layout.findViewById(R.id.rowTitle);
			ImageView imageView = (ImageView) layout.findViewById(R.id.thumbImage);
			TextView summaryView =(TextView) layout.findViewById(R.id.summary);
			TextView commentCountView =(TextView)layout.findViewById(R.id.commentCount);
			TextView publishDateView = (TextView)layout.findViewById(R.id.publishDate);

			try {
				titleView.setText(jsonRecord.getString("title"));
			} catch (JSONException e) {
				titleView.setText("");
			}
			titleView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String contentId = null;
					try {
						contentId =  jsonRecord.getString("contentId");							
					} catch (JSONException e) {}
					
					// Nothing happens on a tap when the record has no "contentId".
					if ( contentId != null ) {
						Intent i=new Intent(thisContext, DirectoryDetail.class);
						i.putExtra("cId", contentId);
						thisContext.startActivity(i);
					}
				}
			});
			
			if (url != null && !"".equals(url)) {
				// The same computed size is used for both thumbnail width and height.
				int thumbSize = Utils.getThumbSize(128);
				ImageLoader.getInstance(context).load(context, imageView, url, true, false, thumbSize, thumbSize, R.drawable.thumbloading_large);
				imageView.setVisibility(View.VISIBLE);
				layout.findViewById(R.id.thumbImageBg).setVisibility(View.VISIBLE);			
			} else {
				imageView.setVisibility(View.GONE);
				layout.findViewById(R.id.thumbImageBg).setVisibility(View.GONE);			
			}
			
			try {
				summaryView.setText(Utils.getFormatedSummary(jsonRecord.getString("summary")));
			} catch (JSONException e) {
				summaryView.setText("");
			}
			try {
				// The count is formatted with a singular and a plural suffix; a missing
				// "commentCount" leaves the text empty.
				commentCountView.setText(Utils.getFormatedCountMessage(jsonRecord.getInt("commentCount"), context.getResources().getString(R.string.post_comment), " Comment", " Comments"));
			} catch (JSONException e) {
				commentCountView.setText("");
			}
			try {
				publishDateView.setText(Utils.getFormatedDate(jsonRecord.getString("pubDate"), pubDateSourceFormat, pubDateDestFormat));
			} catch (JSONException e) {
				publishDateView.setText("");
			}
		 }
	}

}
