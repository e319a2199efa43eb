/*
 * Shows one event fetched from the server by content id and lets the user act on it. onCreate sets
 * the layout and custom title. It then fetches the record into the static contentDetails through
 * getContentDetails, unless a recreation in the same process still holds it. loadViewData fills
 * each view from that record and hides views whose keys are missing or empty. Click handlers pass
 * data to the next screen through static fields or intent extras, show a progress dialog and start
 * that screen from a new thread, and onPause dismisses the dialog. The options menu offers home,
 * search, share and settings, and share reads the same record.
 */
package fli069.com.mumbaikar.events;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.AppSettings;
import fli069.com.mumbaikar.common.CommentsListing;
import fli069.com.mumbaikar.common.DetailWebView;
import fli069.com.mumbaikar.directory.DirectoryDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import url.handlers.JsonHandler;

import utils.ImageGalleryView;
import utils.ImageLoader;
import utils.Utils;

public class EventDetail extends Activity {
	
	/**
	 * Set to the current instance in onCreate; listeners, the image loader and intents use it as
	 * their context, so it refers to the most recently created instance.
	 */
	public static Context thisContext = null;
	/**
	 * Menu item ids matched again in onOptionsItemSelected; the search item uses the literal 115
	 * instead of a constant.
	 */
	private static final int HOME = Menu.FIRST;	
	private static final int SETTINGS = Menu.FIRST+1;
	private static final int SHARE_ME = Menu.FIRST+7;
	/**
	 * Replaced by a new handler on each getContentDetails call.
	 */
	private JsonHandler jsonHandler;
	
	/**
	 * Set by every click handler before it starts another screen, and dismissed in onPause once
	 * the started screen covers this one. Only the latest dialog is held.
	 */
	protected ProgressDialog myProgressDialog;
	/**
	 * Static, so after recreation in the same process it still holds the object fetched earlier,
	 * and onCreate does not fetch again.
	 */
	private static JSONObject contentDetails;
	/**
	 * Id of the shown event, read from the "cId" extra; the comment-count handler passes it on to
	 * CommentsListing.
	 */
	private static String contentId;
	/**
	 * Taken from the record's "locationId" and opened in DirectoryDetail by the location view.
	 */
	private static String locationId;
	/**
	 * Reassigned for each event; an event without a "gallery" key gets an empty one and shows no
	 * gallery.
	 */
	private static JSONArray galleryListing = new JSONArray();
	/**
	 * Set by EventListing before it starts this screen and used only to choose the heading label;
	 * it keeps its last value for later launches.
	 */
	protected static int categoryId = 0;
	
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisContext = this;

		// Must run before any findViewById because it sets the layout.
		setTitleAndContentView();
        
        // When the application is blocked, only the alert is shown and the views stay unfilled.
        if(Utils.isApplicationBlocked()){			
			Utils.buildAlertMessageTestModeExpired(this);
		}else{
			// Fetch on first creation, and when a new process restores this screen without the
			// static record. The launching intent must carry a "cId" extra. On recreation in the
			// same process the static contentDetails from before is reused.
			if (savedInstanceState == null || contentDetails == null) {
		    	contentId = getIntent().getExtras().getString("cId");
		    	contentDetails = getContentDetails(contentId);
		    }
	    	// Runs on every creation, whether the record was fetched just now or kept from before.
	    	loadViewData();
	    	
		}       
	}
    /**
     * Fills every view from contentDetails, so contentDetails must be set first. Each optional key
     * is read in its own try block. A missing key leaves the variable at its initial null or 0, or
     * blanks the view, and does not stop the rest of the screen.
     */
    private void loadViewData(){
    	TextView rowTitleView = (TextView) findViewById(R.id.txtTitleRow);
    	rowTitleView.setText(Utils.getHeadingLabel(thisContext, categoryId, "Events"));
    	
    	String url = null;		        
        try {
        	url=contentDetails.getString("thumbUrl");
        } catch (JSONException e) {
        }
        ImageView imageView = (ImageView) findViewById(R.id.thumbImage);
        if (imageView != null){
	        // The thumbnail and its background frame are shown or hidden together, and are shown
	        // only for a non-empty "thumbUrl".
	        if (url != null && !url.equals("")){
	        	int thumbSize = Utils.getThumbSize(128);
	        	ImageLoader.getInstance(thisContext).load(thisContext, imageView, url, true, false, thumbSize, thumbSize, R.drawable.thumbloading_large);
	        	imageView.setVisibility(View.VISIBLE);
	        	findViewById(R.id.thumbImageBg).setVisibility(View.VISIBLE);
        	}else{
        		imageView.setVisibility(View.GONE);
	        	findViewById(R.id.thumbImageBg).setVisibility(View.GONE);
        	}
        }
        TextView titleView = (TextView) findViewById(R.id.postTitle);
        if (titleView != null){
        	try {
        		titleView.setText(contentDetails.getString("title"));
        	} catch (JSONException e) {
        		titleView.setText("");        		
			}
        }
        
        ImageView readMoreView = (ImageView) findViewById(R.id.readMore);
        if (readMoreView != null){
	        String body = null;
			try {
				body=contentDetails.getString("body");
			} catch (JSONException e) {
			}
			// Read more opens DetailWebView only when "body" is non-empty. The whole record, not
			// just the body, is passed through the static DetailWebView.dataObject, which is set
			// on each click so it matches this event.
			if(body != null && !body.equals("")){
				readMoreView.setOnClickListener(new View.OnClickListener() {
	   				
	   	   			public void onClick(View view) {
	   	   				Intent i = new Intent(thisContext,DetailWebView.class);
	   	   				DetailWebView.dataObject = contentDetails;
	   	   				startActivity(i);
	   	   			}
	   	   		});
			}else{
				readMoreView.setVisibility(View.GONE);
			}
        }
        
        // A missing "rating" leaves 0, which shows five empty stars.
        float ratingValue = 0;        
        try {
        	ratingValue=(float)contentDetails.getDouble("rating");
		} catch (JSONException e) {
		}
		RatingBar RatingBarView = (RatingBar)findViewById(R.id.ratingBar); 
		RatingBarView.setNumStars(5); 
		RatingBarView.setRating(ratingValue); 
        
        TextView summaryView = (TextView) findViewById(R.id.summary);
        if (summaryView != null){
        	try {
        		summaryView.setText(contentDetails.getString("summary"));
        	} catch (JSONException e) {
        		summaryView.setText("");        		
			}
        }
		
        TextView startDateTimeView = (TextView) findViewById(R.id.startDateTime);
        if (startDateTimeView != null){
        	try {
        		// "startDate" and "endDate" are each passed to Utils.getFormatedDate with the same
        		// two pattern strings; a missing key blanks the view.
        		startDateTimeView.setText(Utils.getFormatedDate(contentDetails.getString("startDate"),"EEE, dd MMM yyyy HH:mm:ss","MMM dd, yyyy hh:mm a"));
        	} catch (JSONException e) {
        		startDateTimeView.setText("");        		
			}
        }
        
        TextView endDateTimeView = (TextView) findViewById(R.id.endDateTime);
        if (endDateTimeView != null){
        	try {
        		endDateTimeView.setText(Utils.getFormatedDate(contentDetails.getString("endDate"),"EEE, dd MMM yyyy HH:mm:ss","MMM dd, yyyy hh:mm a"));        		
			} catch (JSONException e) {
				endDateTimeView.setText("");        		
			}
        }
        
        String phone = null;        
        try {
        	phone=contentDetails.getString("phone");
		} catch (JSONException e) {
		}
        TextView phoneNumbersView = (TextView) findViewById(R.id.btn_phoneNumbers);
        if (phoneNumbersView != null){
	        // The literal "false" counts as no value, as does an empty string, here and for the
	        // website below. Email excludes only null and "false".
	        if (phone != null && !phone.equals("") && !phone.equals("false")){
	        	String phoneNumber = phone;
	        	phoneNumbersView.setText(phoneNumber);
	        	phoneNumbersView.setVisibility(View.VISIBLE);
	        	phoneNumbersView.setOnClickListener(new View.OnClickListener() {
		    		
		    		public void onClick(View view) {
		    			myProgressDialog = ProgressDialog.show(thisContext, "Dialing", "Please wait...", true);				
		    			new Thread() {
		    				
		    				public void run() {
		    					
    				    		try {
		    						 // ACTION_CALL places the call directly instead of opening the
		    						 // dialer, and it needs the CALL_PHONE permission; any
		    						 // Throwable from startActivity, such as a refused permission,
		    						 // is swallowed.
		    						 startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber)));
    				    		} catch (Throwable e) {
    				    		}
		    				
		    			}
		    			}.start();
		    			
		    		}
		    	});
	        }else{
	        	phoneNumbersView.setVisibility(View.GONE);
	        }
        }
        String website = null;        
        try {
        	website=contentDetails.getString("website");
		} catch (JSONException e) {
		}		
        TextView websiteView = (TextView) findViewById(R.id.btn_website);
        
        // Unlike the phone view, this view is used without a null check, so the layout must
        // contain btn_website; the same holds for btn_email and btn_showOnMap.
        if (website != null && !website.equals("") && !website.equals("false")){
        	final String websiteString = website;
        	websiteView.setText(website);
        	websiteView.setVisibility(View.VISIBLE);       		
        	websiteView.setOnClickListener(new View.OnClickListener() {
	    		
	    		public void onClick(View view) {
	    			myProgressDialog = ProgressDialog.show(thisContext, "Opening web address", "Please wait...", true);				
	    			new Thread() {
	    				
	    				public void run() {
	    					
    				    		try {
									// The "website" value is parsed as the URI unchanged, with no
									// scheme added.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(websiteString)));
    				    		} catch (Throwable e) {
    				    		}
	    				
	    			}
	    			}.start();
	    			
	    		}
	    	});
        }else{
        	websiteView.setVisibility(View.GONE);
        }
        
        String email = null;        
        try {
        	email=contentDetails.getString("email");
		} catch (JSONException e) {
		}		
        TextView emailView = (TextView) findViewById(R.id.btn_email);
        if (email != null && !email.equals("false")){
        	final String emailString = email;
        	emailView.setText(email);
        	emailView.setVisibility(View.VISIBLE);       		
        	emailView.setOnClickListener(new View.OnClickListener() {
	    		
	    		public void onClick(View view) {
	    			myProgressDialog = ProgressDialog.show(thisContext, "Opening mail interface", "Please wait...", true);				
	    			new Thread() {
	    				
	    				public void run() {
	    					
    				    		try {
									// Prefixing "mailto:" makes the value open as a mail address.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+emailString)));
    				    		} catch (Throwable e) {
    				    		}
	    				
	    			}
	    			}.start();
	    			
	    		}
	    	});
        }else{
        	emailView.setVisibility(View.GONE);
        }

        String location = null;        
        try {
        	location=contentDetails.getString("location");
        	// locationId is read only after "location" succeeds. When it is not read, it is
        	// cleared, so no earlier event's place is opened.
        	locationId=contentDetails.getString("locationId");
		} catch (JSONException e) {
			locationId = null;
		}
        
        TextView showOnMapView = (TextView) findViewById(R.id.btn_showOnMap);
        // Example: a record with "location" but no "locationId" shows the label with no click
        // action. A record without "location" hides the view even if it has "locationId".
        if (location != null && !location.equals("")){
        	showOnMapView.setVisibility(View.VISIBLE);
        	showOnMapView.setText(location);
        	if (locationId != null){
        		showOnMapView.setOnClickListener(new View.OnClickListener() {
	        		
	        		public void onClick(View view) {
	        			myProgressDialog = ProgressDialog.show(thisContext, "Opening map view", "Please wait...", true);				
	        			new Thread() {
	        				
	        				public void run() {
	        					
        				    		try {
		    							Intent i = new Intent(thisContext,DirectoryDetail.class);
		    							i.putExtra("cId", locationId);
		    							// Opens the place as a DirectoryDetail entry and passes
		    							// its id in the same "cId" extra this screen reads.
		    							startActivityForResult(i, 6);
        				    		} catch (Throwable e) {
        				    		}
	        				
	        			}
	        			}.start();
	        			
	        		}
	        	});
        	}
        }else{
        	showOnMapView.setVisibility(View.GONE);
        }
        
        TextView commentCountView = (TextView) findViewById(R.id.btn_commentCount);
        if (commentCountView != null){
        	try {
        		// If "commentCount" is missing or not an int, getInt throws before the listener is
        		// set. The view then gets empty text and no click action, and keeps its layout
        		// visibility. The count, the post_comment string and the singular and plural
        		// suffixes all go to Utils.getFormatedCountMessage.
        		commentCountView.setText(Utils.getFormatedCountMessage(contentDetails.getInt("commentCount"), getResources().getString(R.string.post_comment), " Comment", " Comments"));
        		commentCountView.setVisibility(View.VISIBLE);
        		commentCountView.setOnClickListener(new View.OnClickListener() {
            		
            		public void onClick(View view) {
            			myProgressDialog = ProgressDialog.show(thisContext, "Opening view", "Please wait...", true);				
            			new Thread() {
            				
            				public void run() {
            					
        				    		try {
        				    			// CommentsListing takes its input through static fields,
        				    			// and its loaded count is reset to 0 along with the new id
        				    			// and title; optString gives "" when "title" is missing.
        				    			Intent i = new Intent(thisContext,CommentsListing.class);        							
        				    			CommentsListing.currentLoadedRecordsCount = 0;
        				    			CommentsListing.contentId = contentId;
        				    			CommentsListing.contentTitle=contentDetails.optString("title");
        								startActivity(i);
        				    		} catch (Throwable e) {
        				    		}
            				}
            			}.start();
            		}
            	});
			} catch (JSONException e) {
				commentCountView.setText("");        		
			}
        }
        
        try {
			// A missing or non-array "gallery" falls back to an empty array, so galleryListing is
			// never null at the length check.
			galleryListing = contentDetails.getJSONArray("gallery");
		} catch (JSONException e) {
			galleryListing = new JSONArray();
		}
        if(galleryListing.length() > 0){
            ImageView thumb1View = (ImageView) findViewById(R.id.thumb1);
            ImageView thumb2View = (ImageView) findViewById(R.id.thumb2);
            ImageView thumb3View = (ImageView) findViewById(R.id.thumb3);
            ImageView thumb4View = (ImageView) findViewById(R.id.thumb4);
            String thumbUrl = null;
            
            // All four thumbnails and frames are hidden first, then as many as there are entries
            // are shown again, at most 4. With 6 entries thumbs 1 to 4 show; with 2 entries thumbs
            // 3 and 4 stay hidden.
            thumb1View.setVisibility(View.GONE);
    		findViewById(R.id.thumb1Bg).setVisibility(View.GONE);
    		thumb2View.setVisibility(View.GONE);
			findViewById(R.id.thumb2Bg).setVisibility(View.GONE);
			thumb3View.setVisibility(View.GONE);
			findViewById(R.id.thumb3Bg).setVisibility(View.GONE);
			thumb4View.setVisibility(View.GONE);
			findViewById(R.id.thumb4Bg).setVisibility(View.GONE);
			
            for(int i=0; i<(galleryListing.length() > 4 ? 4 : galleryListing.length()); i+=1){
            	try {
            		// thumbUrl is not reset for each entry, so an entry without "thumb" keeps the
            		// previous entry's URL, or null for the first entry.
            		thumbUrl=galleryListing.getJSONObject(i).getString("thumb");        		
        		} catch (JSONException e) {        			
        		}
            	int thumbSize = Utils.getThumbSize(100);
       		
	           	if(i==0){           		           		
	           		// Clicking a thumbnail gives ImageGalleryView the full gallery listing, not
	           		// just the four shown, plus its own index 0 to 3 as "pos". The four branches
	           		// differ only in view ids and that index.
	           		ImageLoader.getInstance(thisContext).load(thisContext, thumb1View, thumbUrl, true, false, thumbSize, thumbSize, R.drawable.thumbloading_medium);
	           		thumb1View.setVisibility(View.VISIBLE);
	            	findViewById(R.id.thumb1Bg).setVisibility(View.VISIBLE);
	            	thumb1View.setOnClickListener(new View.OnClickListener() {
	            		
	            		public void onClick(View view) {
	            			myProgressDialog = ProgressDialog.show(thisContext, "Opening gallery view", "Please wait...", true);
	            			new Thread() {
	            				
	            				public void run() {
	            					
	            					try {
	            						Intent i = new Intent(thisContext,ImageGalleryView.class);
	            						ImageGalleryView.galleryListing = galleryListing;
	            						i.putExtra("pos", 0);
	            						startActivity(i);
	            					} catch (Throwable e) {
	            						// do nothing
        				    		}
	            				}
	            			}.start();	            			
	            		}
	            	});
	           	}else if(i==1){
	           		ImageLoader.getInstance(thisContext).load(thisContext, thumb2View, thumbUrl, true, false, thumbSize, thumbSize, R.drawable.thumbloading_medium);
	           		thumb2View.setVisibility(View.VISIBLE);
	           		findViewById(R.id.thumb2Bg).setVisibility(View.VISIBLE);
	           		thumb2View.setOnClickListener(new View.OnClickListener() {
	            		
	            		public void onClick(View view) {
	            			myProgressDialog = ProgressDialog.show(thisContext, "Opening gallery view", "Please wait...", true);
	            			new Thread() {
	            				
	            				public void run() {
	            					
	            					try {
	            						Intent i = new Intent(thisContext,ImageGalleryView.class);
	            						ImageGalleryView.galleryListing = galleryListing;
	            						i.putExtra("pos", 1);
	            						startActivity(i);
	            					} catch (Throwable e) {
	            						// do nothing
        				    		}
	            				}
	            			}.start();	            			
	            		}
	            	});
	           	}else if(i==2){
	           		ImageLoader.getInstance(thisContext).load(thisContext, thumb3View, thumbUrl, true, false, thumbSize, thumbSize, R.drawable.thumbloading_medium);
	           		thumb3View.setVisibility(View.VISIBLE);
	           		findViewById(R.id.thumb3Bg).setVisibility(View.VISIBLE);
	           		thumb3View.setOnClickListener(new View.OnClickListener() {
	            		
	            		public void onClick(View view) {
	            			myProgressDialog = ProgressDialog.show(thisContext, "Opening gallery view", "Please wait...", true);
	            			new Thread() {
	            				
	            				public void run() {
	            					
	            					try {
	            						Intent i = new Intent(thisContext,ImageGalleryView.class);
	            						ImageGalleryView.galleryListing = galleryListing;
	            						i.putExtra("pos", 2);
	            						startActivity(i);
	            					} catch (Throwable e) {
	            						// do nothing
        				    		}
	            				}
	            			}.start();	            			
	            		}
	            	});
	           	}else if(i==3){
	           		ImageLoader.getInstance(thisContext).load(thisContext, thumb4View, thumbUrl, true, false, thumbSize, thumbSize, R.drawable.thumbloading_medium);
	           		thumb4View.setVisibility(View.VISIBLE);
	           		findViewById(R.id.thumb4Bg).setVisibility(View.VISIBLE);
	           		thumb4View.setOnClickListener(new View.OnClickListener() {
	            		
	            		public void onClick(View view) {
	            			myProgressDialog = ProgressDialog.show(thisContext, "Opening gallery view", "Please wait...", true);
	            			new Thread() {
	            				
	            				public void run() {
	            					
	            					try {
	            						Intent i = new Intent(thisContext,ImageGalleryView.class);
	            						ImageGalleryView.galleryListing = galleryListing;
	            						i.putExtra("pos", 3);
	            						startActivity(i);
	            					} catch (Throwable e) {
	            						// do nothing
        				    		}
	            				}
	            			}.start();	            			
	            		}
	            	});
	           	}
	   			
	   		}
        }else{
        	// With no gallery entries, the whole section and its border are removed from the
        	// layout.
        	findViewById(R.id.gallerySection).setVisibility(View.GONE);
        	findViewById(R.id.gallerySectionBorder).setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Builds the query "cid=<id>" for the "getEventsDetail" request and returns the JSON after it
     * passes through Utils.logErrorCode; for example, id "42" gives params "cid=42". It is called
     * from onCreate, so the request runs on the thread that creates the activity.
     */
    private JSONObject getContentDetails(String contentId){
    	jsonHandler = new JsonHandler();        
        String params = "cid="+contentId;        
        return Utils.logErrorCode(jsonHandler.getHttpJson(Utils.getServerUrl("getEventsDetail", params)));
   	}   
    
    /**
     * Hooks the header search icon, when the layout has one, to the activity's search request.
     */
    public void setTitleSearchHandler(){
    	ImageView seachIcon = (ImageView) findViewById(R.id.headerSearch);
    	if(seachIcon != null){
	    	seachIcon.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			onSearchRequested();
	    		}
	    	});
    	}
    }
    @Override //Add Options Menu
    public boolean onCreateOptionsMenu(Menu menu) {    
    	boolean result = super.onCreateOptionsMenu(menu);    	
    	// Home is always offered. Search, share and settings are added only while the application
    	// is not blocked, which matches the alert onCreate shows.
    	menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
    	
    	if(!Utils.isApplicationBlocked()){    		
    		menu.add(0, 115, 0, R.string.global_search).setIcon(R.drawable.ic_menu_search);
        	menu.add(0, SHARE_ME, 0, R.string.share).setIcon(R.drawable.ic_menu_share);
        	menu.add(0, SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);
    	}    	
    	return result;
    }
    
    @Override //Respond to Option Menu Selection
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    		case HOME:
    			// CLEAR_TOP with SINGLE_TOP returns to an existing Mumbaikar screen and closes the
    			// screens above it, instead of stacking a new one.
    			startActivity(new Intent().setClass(this, Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
    			return true;
    		case SHARE_ME:
    			// A missing "linkUrl" or "title" is shared as an empty string.
    			String linkUrl = "";
    			try {
    				linkUrl=contentDetails.getString("linkUrl");
    			} catch (JSONException e) {
    			}
    			    			
    			String contentTitle = "";
    			try {
    				contentTitle=contentDetails.getString("title");
    			} catch (JSONException e) {
    			}
    			
    			Utils.actionShare(this, contentTitle, linkUrl);
    			return true;
    		case SETTINGS:
    			startActivity(new Intent().setClass(this, AppSettings.class));
    			return true;
    		case 115:
    		      // DEFAULT_KEYS_SEARCH_LOCAL makes later typed keys start a local search too; the
    		      // search is then opened at once.
    		      setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    		      onSearchRequested();
    		      return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
	@Override
	protected void onPause() {		
		// Closes any dialog left by a click handler once the started screen pauses this one.
		if(myProgressDialog != null){
			myProgressDialog.dismiss();
		}
		super.onPause();
	}
	
	protected void setTitleAndContentView(){
		// requestWindowFeature must come before setContentView, and setFeatureInt after it, for
		// the custom title to take effect; setTitleSearchHandler runs last, once both layouts are
		// in place.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.details_event);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_events);
	    setTitleSearchHandler();
	}
}
