/*
 * Shows one directory listing fetched from a server as JSON. onCreate reads a content id from the
 * launching intent, getContentDetails fetches the record, and loadViewData fills the layout field
 * by field, hiding or blanking views whose data is missing. The record, its related events and its
 * gallery are kept in static fields, so a recreated instance in the same process can show them
 * again. Handlers pass data to the next screen by assigning static fields of that screen's class
 * and then starting it from a new thread behind a progress dialog. setEventRecord fills one
 * related-event row from the shared eventRecord, which loadViewData sets just before each call.
 */
package fli069.com.mumbaikar.directory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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
import fli069.com.mumbaikar.common.MapDetail;
import fli069.com.mumbaikar.events.EventDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import url.handlers.JsonHandler;

import utils.ImageGalleryView;
import utils.ImageLoader;
import utils.Utils;

/**
 * All record data lives in static fields, shared by every instance of this activity, so a later
 * load overwrites what an earlier instance stored.
 */
public class DirectoryDetail extends Activity {

    private static final int HOME = Menu.FIRST;

    private static final int SETTINGS = Menu.FIRST + 1;

    /**
     * Menu.FIRST is 1, so these ids are 1, 2 and 8; the search item uses the literal 115. All four
     * must stay distinct because onOptionsItemSelected switches on them.
     */
    private static final int SHARE_ME = Menu.FIRST + 7;

    /**
     * Fetched record, read by every section of loadViewData and by the share menu item. It is null
     * until the first fetch, so loadViewData must only run after onCreate has assigned it.
     */
    private static JSONObject contentDetails = null;
    
    /**
     * The related event that setEventRecord reads. loadViewData points it at each entry of
     * eventsListing in turn, just before the call for that row.
     */
    private static JSONObject eventRecord = new JSONObject();
    
    /**
     * Public and static, it holds the latest instance and is the context used for dialogs, intents
     * and ImageLoader in every handler.
     */
    public static Context thisContext = null;
    
    /**
     * Id taken from the intent's "cId" extra, used for the fetch and handed to CommentsListing
     * when the comment link is tapped.
     */
    private static String contentId = null;

    /**
     * Ids of the first three related events. The title handlers read these fields at tap time
     * rather than capturing a value, and a failed read of "contentId" leaves the field unchanged.
     */
    private static String contentId1 = null;
    
    private static String contentId2 = null;
    
    private static String contentId3 = null;

    /**
     * Latitude and longitude are read together in one try block. If latitude fails, longitude is
     * not read, and both keep whatever the last load stored.
     */
    private static double latitude = 0;
    
    private static double longitude = 0;
    
    /**
     * Related events of the record, handed whole to DirectoryDetailRelatedEvents by the show-all
     * button. It becomes an empty array when the key is missing or is not an array.
     */
    private static JSONArray eventsListing = new JSONArray();
    
    /**
     * Gallery entries of the record, handed to ImageGalleryView by whichever thumbnail is tapped.
     */
    private static JSONArray galleryListing = new JSONArray();

    /**
     * Replaced with a new handler on every fetch.
     */
    private JsonHandler jsonHandler;
    
    /**
     * Protected and static, so other classes in the package can set it before launch. This class
     * only reads it, to build the row heading.
     */
    protected static int categoryId = 0;
    
    /**
     * Holds only the dialog shown most recently; each tap replaces it, and onPause dismisses
     * whatever it holds then.
     */
    protected ProgressDialog myProgressDialog;

    /**
     * Order matters: the layout must be set before any findViewById, and the blocked check returns
     * before the fetch, leaving the unfilled layout behind the alert.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that every handler and loader built afterwards refers to this instance.
        thisContext = this;

        setTitleAndContentView();
        
        // When the application is blocked, no record is fetched and loadViewData never runs for
        // this instance.
        if(Utils.isApplicationBlocked()){
        	Utils.buildAlertMessageTestModeExpired(this);
			return;
        }

        // A fresh fetch happens on a first start, and when a new process restores this screen
        // without the static record. On recreation in the same process the record from the
        // earlier instance, still held in the static field, is shown again.
        if (savedInstanceState == null || contentDetails == null) {
            // Load the record for the passed content id
            contentId = this.getIntent().getExtras().getString("cId");
            // getContentDetails returns the parsed response directly, so onCreate waits until the
            // handler's request has finished.
            contentDetails = getContentDetails(contentId);
        }

        // Runs on every create, including recreation, so views are always rebound from the static
        // record.
        loadViewData();

    }

    /**
     * Binds contentDetails to the layout in a fixed order: heading, thumbnail, title, read-more,
     * rating, address, phones, website, email, map, comments, gallery and related events. Each key
     * is read in its own try block, so a missing or wrongly typed key affects only its own view.
     */
    public void loadViewData() {

    	TextView rowTitleView = (TextView) findViewById( R.id.txtTitleRow );
		// The heading is built from categoryId and the fixed label "Listing".
		rowTitleView.setText(Utils.getHeadingLabel(thisContext, categoryId, "Listing"));
    	
		String url = null;
        // get Thumb URL
        try {
            url = contentDetails.getString("thumbUrl");
        }
        catch (JSONException e) {
        	// Do nothing if url is null or wrong
        }

      // Details image View:
		ImageView imageView = (ImageView) findViewById( R.id.thumbImage );
		// Views are null-checked, so a layout without this view skips the section.
		if (imageView != null) {
    	    if (url != null && !url.equals("")) {
				// The same computed size is used for width and height, so the thumbnail is
				// requested square.
				int thumbSize = Utils.getThumbSize(128);
				ImageLoader.getInstance(thisContext).load(thisContext, imageView, url, true, false, thumbSize, thumbSize, R.drawable.thumbloading_large );
				// The image and its background frame are always shown or hidden together, so the
				// frame never appears empty.
				imageView.setVisibility(View.VISIBLE);
	    	    findViewById( R.id.thumbImageBg ).setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		imageView.setVisibility(View.GONE);
	    	    findViewById( R.id.thumbImageBg ).setVisibility(View.GONE);
	    	}
 		}
    	
    	// Details Title View:
		TextView titleView = (TextView) findViewById( R.id.postTitle);
		if (titleView != null) {
			try {
			    titleView.setText( contentDetails.getString("title") );
			}
			catch (JSONException e) {
			   // Set blank if title is not found
				titleView.setText( "" );
			}
    	}
		
    	// Read more button:
    	ImageView readMoreView = (ImageView) findViewById( R.id.readMore);
		if (readMoreView != null) {
			
			String body = null;
	        // get body
	        try {
	        	// An empty or missing body hides the button, so DetailWebView opens only for
	        	// records that have body text.
	        	body = contentDetails.getString("body");
	        }
	        catch (JSONException e) {
	        	//Do nothing;
	        }
			if (body == null || body.equals("")) {
				readMoreView.setVisibility(View.GONE );
                
			}
			else {
				// Set on click listener
				readMoreView.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v){
		    			Intent i = new Intent(thisContext, DetailWebView.class);
		    			// The record is handed over through DetailWebView's static field, which
		    			// must be assigned before startActivity.
		    			DetailWebView.dataObject = contentDetails;
		    			startActivity(i);
		    		}
		    	});
			}
        }
		
    	// Details Ratings:
		float ratingValue = 0;
        try {
        	// Any numeric rating is cast to float and shown on a five-star bar; for example 3.5
        	// shows three and a half stars.
        	ratingValue = (float) contentDetails.getDouble("rating");
        }
        catch (JSONException e) {
        	// Keep zero rating if rating is missing or wrong
        }
        
    	RatingBar RatingBarView = (RatingBar) findViewById( R.id.ratingBar );
    	RatingBarView.setNumStars(5);
    	RatingBarView.setRating(ratingValue);

    	// Detail address View:
		TextView addressView = (TextView) findViewById( R.id.address);
		if (addressView != null) {
			try {
			    // The raw address passes through Utils.getFormatedLongText before display.
			    addressView.setText( Utils.getFormatedLongText(contentDetails.getString("address")) );
			}
			catch (JSONException e) {
			   // Set blank if address is not found
				addressView.setText( "" );
			}
    	}
		
    	// Detail phone numbers:
    	String[] phones = null;
		// get phone comma separated records and format them
	    try {
	    	// Utils turns the comma-separated phone field into an array. At most three entries are
	    	// used, one per button; the loop's index checks skip any entry past the third.
	    	phones = Utils.getFormatedPhoneNumbers(contentDetails.getString("phone")) ;
	    }
	    catch (JSONException e) {
	       // Do nothing if phone is not found
	    }
    	TextView phoneNumbersView = (TextView) findViewById( R.id.btn_phoneNumbers);
    	TextView phoneNumbersView2 = (TextView) findViewById( R.id.btn_phoneNumbers2);
    	TextView phoneNumbersView3 = (TextView) findViewById( R.id.btn_phoneNumbers3);
    	
        if (phoneNumbersView != null) {
            if (phones != null && phones.length > 0) {
                // For example, two numbers fill buttons one and two, and button three keeps the
                // visibility it has in the layout.
                for(int i=0; i<phones.length; i++){
                	if( i == 0) {
                		// Copied into a local so each listener dials the number of its own button.
                		String phoneNumber = phones[i];
                    	phoneNumbersView.setText(phoneNumber);
                    	phoneNumbersView.setVisibility(View.VISIBLE);
    			        phoneNumbersView.setOnClickListener(new View.OnClickListener() {
    				         public void onClick(View v) {
    				        	 // The dialog is shown on the UI thread; the call intent is then
    				        	 // started from a new thread.
    				        	 myProgressDialog = ProgressDialog.show(thisContext, "Dialing", "Please wait...", true);
    				        	 new Thread() {
    		    	                public void run() {
    		    	                    try{
	    		    	        			 // ACTION_CALL needs the CALL_PHONE permission; any
	    		    	        			 // Throwable from startActivity is caught and ignored,
	    		    	        			 // so the thread simply ends.
	    		    	        			 startActivity(new Intent(
	    		                                        Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber)));
    		    	                    } catch (Throwable t) {
						              }
    		    	                }
    		    	            }.start();
    		                          }
                    	});
                	}
                	else if (i == 1) {
                		String phoneNumber2 = phones[i];
                    	phoneNumbersView2.setText(phoneNumber2);
                    	phoneNumbersView2.setVisibility(View.VISIBLE);
    			        phoneNumbersView2.setOnClickListener(new View.OnClickListener() {
    				         public void onClick(View v) {
    				        	 myProgressDialog = ProgressDialog.show(thisContext, "Dialing", "Please wait...", true);
    				        	 new Thread() {
		    		                public void run() {
		    		                    try{
		    		    	        			 startActivity(new Intent(
			    		                                        Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber2)));
			    		    	        			 // This handler dismisses the dialog right after
			    		    	        			 // starting the call; the other two dial handlers
			    		    	        			 // leave it to onPause.
			    		    	        			 myProgressDialog.dismiss();
	    		    	                    } catch (Throwable t) {
					                    	}
		    		                  }
			    		    	            }.start();
    		                           }
                    	});
                	}
                	else if(i == 2){
                		String phoneNumber3 = phones[i];
                    	phoneNumbersView3.setText(phoneNumber3);
                    	phoneNumbersView3.setVisibility(View.VISIBLE);
    			        phoneNumbersView3.setOnClickListener(new View.OnClickListener() {
    				         public void onClick(View v) {
    				        	 myProgressDialog = ProgressDialog.show(thisContext, "Dialing", "Please wait...", true);
    				        	 new Thread() {
		    	                  public void run() {
		    	                     try{
		    	                    	 startActivity(new Intent(
		                                              Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber3)));
		    	                    	 
		    	                     } catch (Throwable t) {
		    	                    	 
		    	                     }
		    	                  }
    				        	  }.start();
    		                  }
                    	});
                	}
                }
            }
            else {
            	// With no numbers only the first button is hidden; the second and third keep their
            	// layout visibility.
            	phoneNumbersView.setVisibility(View.GONE);
            }
        }
        
        // Detail Website:
 		String website = null;
        try {
	        	website = contentDetails.getString("website");
	        }
	        catch (JSONException e) {
	        	// Do nothing if website is null or wrong
	        }
        // Final copy so the anonymous listener can capture the value.
        final String websiteString = website;
		TextView websiteView = (TextView) findViewById( R.id.btn_website);
		// The literal string "false" counts as no website, the same as a missing key or an empty
		// string.
		if ((website != null) && !website.equals("") && !website.equals("false")) {
        	websiteView.setText( website );
        	websiteView.setVisibility(View.VISIBLE );
        	websiteView.setOnClickListener(new View.OnClickListener() {
   	             public void onClick(View v) {
   	            	 myProgressDialog = ProgressDialog.show(thisContext, "Opening web address", "Please wait...", true);
				        			new Thread() {
					                public void run() {
						                    try{
						                       // The value is parsed exactly as stored, with no
						                       // scheme added, so the record's string decides which
						                       // app handles it.
						                       startActivity(new Intent(
					                                Intent.ACTION_VIEW, Uri.parse(websiteString)));
					                    } catch (Throwable t) {
									              }
					                }
					            }.start();
   	             }
        	});
        }
        else {
        	websiteView.setVisibility(View.GONE);
        }
        
        // Detail Email:
 		String email = null;
        try {
        	email = contentDetails.getString("email");
        }
        catch (JSONException e) {
        	// Do nothing if email is null or wrong
        }
		// Final copy so the anonymous listener can capture the value.
		final String emailString = email;
		TextView emailView = (TextView) findViewById( R.id.btn_email);
		// A missing key or the string "false" hides the button.
		if ((email != null) && !email.equals("false")) {
        	// Unlike the website test, an empty string passes here and shows the button with no
        	// text.
        	emailView.setText( email );
        	emailView.setVisibility(View.VISIBLE );
        	emailView.setOnClickListener(new View.OnClickListener() {
   	             public void onClick(View v) {
   	            	 myProgressDialog = ProgressDialog.show(thisContext, "Opening mail interface", "Please wait...", true);
				        			new Thread() {
					                public void run() {
						                    try{
						                        // The address is prefixed with "mailto:" so a mail
						                        // app is offered for the view intent.
						                        startActivity(new Intent(
					                                Intent.ACTION_VIEW, Uri.parse("mailto:"+emailString)));
					                    } catch (Throwable t) {
									              }
					                }
					            }.start();
   	             }
        	});
        }
        else {
        	emailView.setVisibility(View.GONE);
        }
        
        // Detail show on map:
        TextView showOnMapView = (TextView) findViewById( R.id.btn_showOnMap);
    	if (showOnMapView != null) {
    		try{
    			// A failed read of either key is ignored, so the check below may use values left
    			// by an earlier load.
    			latitude = contentDetails.getDouble("latitude");
        		longitude = contentDetails.getDouble("longitude");
    		}
    		catch (JSONException e) {
    			// Do nothing
            }
    		
	    	// A location of exactly zero in either coordinate counts as none; for example 19.0 and
	    	// 0.0 hides the button.
	    	if (latitude != 0.0 && longitude != 0.0) {
	        	showOnMapView.setVisibility(View.VISIBLE );
	        	showOnMapView.setOnClickListener(new View.OnClickListener() {
   	             public void onClick(View v) {
   	            	 myProgressDialog = ProgressDialog.show(thisContext, "Opening map view", "Please wait...", true);
			        			new Thread() {
				                public void run() {
					                    try{
					                    	Intent i = new Intent(thisContext, MapDetail.class);
				        	    			// MapDetail reads its record and type from static
				        	    			// fields, so both are assigned before startActivity.
				        	    			MapDetail.record = contentDetails;
				        	    			MapDetail.type = "d";
				        	    			startActivity(i);
					                    } catch (Throwable t) {
								              }
				                }
				            }.start();
   	                     }
	        	});
	        }
	        else {
	        	showOnMapView.setVisibility(View.GONE);
	        }
    	}

    	// Comments link:
    	TextView commentCountView = (TextView) findViewById( R.id.btn_commentCount);
    	if (commentCountView != null) {
    		try {
    			// getInt throws before the view is made visible or given a listener, so a missing
    			// count leaves the view blank in its layout state. Otherwise the count, a label
    			// resource and singular and plural suffixes go to Utils.getFormatedCountMessage.
    			commentCountView.setText( Utils.getFormatedCountMessage(contentDetails.getInt("commentCount"), getResources().getString(R.string.post_comment), " Comment", " Comments"));
    			commentCountView.setVisibility(View.VISIBLE );
            	commentCountView.setOnClickListener(new View.OnClickListener() {
       	             public void onClick(View v) {
       	            	 myProgressDialog = ProgressDialog.show(thisContext, "Opening view", "Please wait...", true);
				        			new Thread() {
					                public void run() {
						                    try{
						                    	Intent i = new Intent(thisContext, CommentsListing.class);
						                    	// The loaded count is reset on every open, along
						                    	// with the id and title of this record.
						                    	CommentsListing.currentLoadedRecordsCount = 0;
						                    	CommentsListing.contentId = contentId;
						                    	// optString returns an empty string for a missing
						                    	// title, so this line cannot throw.
						                    	CommentsListing.contentTitle = contentDetails.optString("title");
						                    	startActivity(i);
						                    } catch (Throwable t) {
										              }
					                }
					            }.start();
       	              }
            	});
            	
    		}
        catch (JSONException e) {
        	// Do nothing if comment count is null or wrong
        	commentCountView.setText( "" );
        	}
        }
    	
    	// A missing or malformed "gallery" key gives an empty galleryListing, so no images of the
    	// last record this class loaded are shown.
    	try {
    		galleryListing = contentDetails.getJSONArray("gallery");
        }
        catch (JSONException e) {
        	galleryListing = new JSONArray();
        }
        // All four thumbnails and frames are hidden first, then the first min(n, 4) are shown. For
        // example, six entries show four thumbnails; two entries show slots one and two while
        // slots three and four stay hidden.
        if(galleryListing.length() > 0) {
        	ImageView thumb1View = (ImageView) findViewById(R.id.thumb1);
		 	ImageView thumb2View = (ImageView) findViewById(R.id.thumb2);
		 	ImageView thumb3View = (ImageView) findViewById(R.id.thumb3);
		 	ImageView thumb4View = (ImageView) findViewById(R.id.thumb4);
		 	
		 	thumb1View.setVisibility(View.GONE);
		 	findViewById(R.id.thumb1Bg).setVisibility(View.GONE);
		 	thumb2View.setVisibility(View.GONE);
		 	findViewById(R.id.thumb2Bg).setVisibility(View.GONE);
		 	thumb3View.setVisibility(View.GONE);
		 	findViewById(R.id.thumb3Bg).setVisibility(View.GONE);
		 	thumb4View.setVisibility(View.GONE);
		 	findViewById(R.id.thumb4Bg).setVisibility(View.GONE);
		 	
		 	String thumbUrl = null;
		 	
		 	// The bound is the smaller of the entry count and 4, matching the four thumbnail
		 	// slots.
		 	for(int i=0; i<(galleryListing.length() > 4 ? 4 : galleryListing.length()); i++){
                try {
                    // thumbUrl lives outside the loop. If an entry has no readable "thumb", the
                    // slot loads the previous entry's URL, or null for the first slot.
                    thumbUrl = galleryListing.getJSONObject(i).getString("thumb");
                }
                catch(JSONException e){}
                
                // Gallery thumbnails are requested square at the size Utils computes from 100.
                int thumbSize = Utils.getThumbSize(100);
                if(i == 0){
	                ImageLoader.getInstance(thisContext).load(thisContext, thumb1View, thumbUrl, true, false, thumbSize, thumbSize, R.drawable.thumbloading_medium);
	                thumb1View.setVisibility(View.VISIBLE);
	 			    findViewById(R.id.thumb1Bg).setVisibility(View.VISIBLE);
	 			   thumb1View.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v){
		    				myProgressDialog = ProgressDialog.show(thisContext, "Opening gallery view", "Please wait...", true);
		    				new Thread() {
				                public void run() {
				                    try{
				                    	Intent i = new Intent(thisContext, ImageGalleryView.class);
				                    	// galleryListing is read when the thumbnail is tapped, and
				                    	// the slot index goes in the "pos" extra; the other three
				                    	// slots do the same with 1, 2 and 3.
				                    	ImageGalleryView.galleryListing = galleryListing;
				                    	i.putExtra("pos", 0);
				            			startActivity(i);
				                    } catch (Throwable t) {
								              }
				                }
				            }.start();
		    		     }
		    		});
	            }
                else if(i == 1){
	                ImageLoader.getInstance(thisContext).load(thisContext, thumb2View, thumbUrl, true, false, thumbSize, thumbSize, R.drawable.thumbloading_medium);
	                thumb2View.setVisibility(View.VISIBLE);
	 			    findViewById(R.id.thumb2Bg).setVisibility(View.VISIBLE);
	 			   thumb2View.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v){
		    				myProgressDialog = ProgressDialog.show(thisContext, "Opening gallery view", "Please wait...", true);
		    				new Thread() {
				                public void run() {
				                    try{
				                    	Intent i = new Intent(thisContext, ImageGalleryView.class);
				                    	ImageGalleryView.galleryListing = galleryListing;
				                    	i.putExtra("pos", 1);
				            			startActivity(i);
				                    } catch (Throwable t) {
								              }
				                }
				            }.start();
		    		     }
		    		});
	            }
                else if(i == 2){
	                ImageLoader.getInstance(thisContext).load(thisContext, thumb3View, thumbUrl, true, false, thumbSize, thumbSize, R.drawable.thumbloading_medium);
	                thumb3View.setVisibility(View.VISIBLE);
				    findViewById(R.id.thumb3Bg).setVisibility(View.VISIBLE);
				    thumb3View.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v){
		    				myProgressDialog = ProgressDialog.show(thisContext, "Opening gallery view", "Please wait...", true);
		    				new Thread() {
				                public void run() {
				                    try{
				                    	Intent i = new Intent(thisContext, ImageGalleryView.class);
				                    	ImageGalleryView.galleryListing = galleryListing;
				                    	i.putExtra("pos", 2);
				            			startActivity(i);
				                    } catch (Throwable t) {
								              }
				                }
				            }.start();
		    		     }
		    		});
	            }

                else if(i == 3){
	                ImageLoader.getInstance(thisContext).load(thisContext, thumb4View, thumbUrl, true, false, thumbSize, thumbSize, R.drawable.thumbloading_medium);
	                thumb4View.setVisibility(View.VISIBLE);
	 			    findViewById(R.id.thumb4Bg).setVisibility(View.VISIBLE);
	 			   thumb4View.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v){
		    				myProgressDialog = ProgressDialog.show(thisContext, "Opening gallery view", "Please wait...", true);
		    				new Thread() {
				                public void run() {
				                    try{
				                    	Intent i = new Intent(thisContext, ImageGalleryView.class);
				                    	ImageGalleryView.galleryListing = galleryListing;
				                    	i.putExtra("pos", 3);
				            			startActivity(i);
				                    } catch (Throwable t) {
								              }
				                }
				            }.start();
		    		     }
		    		});
	            }
            }
		 	
        }
        else {
        	// Without gallery entries the whole section and its border are hidden.
        	findViewById(R.id.gallerySection).setVisibility(View.GONE);
			findViewById(R.id.gallerySectionBorder).setVisibility(View.GONE);
        }

        try {
            // A missing or non-array "events" key gives an empty list and hides the events section
            // below.
            eventsListing = contentDetails.getJSONArray("events");
        }
        catch (JSONException e) {
            eventsListing = new JSONArray();
        }
        if(eventsListing.length() > 0) {

            // The bound allows four entries, but only indexes 0 to 2 have a row, so a fourth entry
            // is read into eventRecord and not shown.
            for(int i=0; i<(eventsListing.length() > 4 ? 4 : eventsListing.length()); i++){
                try {
                    // eventRecord must be set here, before setEventRecord, because that method
                    // reads the field instead of taking the record as a parameter.
                    eventRecord = eventsListing.getJSONObject(i);
                    if( i == 0) {
                        try {
                            contentId1 = eventRecord.getString("contentId");
                        }
                        catch (JSONException e) {
                        }
                        // The row and its border are made visible before being filled.
                        findViewById( R.id.sectionEvent1).setVisibility(View.VISIBLE);
                        findViewById( R.id.sectionEvent1Border).setVisibility(View.VISIBLE);
                        TextView eventTitle1 = (TextView) findViewById(R.id.eventTitle1);
                        setEventRecord((ImageView) findViewById( R.id.eventThumbImage1), (ImageView) findViewById( R.id.eventThumbImage1Bg), eventTitle1, (RatingBar) findViewById(R.id.eventRatings1), (TextView) findViewById(R.id.eventDateTime1));
                        eventTitle1.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v){
                                // contentId1 is checked at tap time; when null the tap does
                                // nothing and no dialog is shown.
                                if(contentId1 != null){
                                	myProgressDialog = ProgressDialog.show(thisContext, "Opening event view", "Please wait...", true);
                                	new Thread() {
     	    	                    public void run() {
     	    	                        try{
     	    	                        	Intent eventIntent1 = new Intent(thisContext,EventDetail.class);
     		            	    		    eventIntent1.putExtra("cId", contentId1);
     		            	    		    startActivity(eventIntent1);
     	    	                        } catch (Throwable t) {
     	    	                      }
     	    	                   }
     	    	               }.start();
                                }
                            }
                        });
                    }
                    else if(i == 1){

                        try {
                            contentId2 = eventRecord.getString("contentId");
                        }
                        catch (JSONException e) {
                        }
                        findViewById( R.id.sectionEvent2).setVisibility(View.VISIBLE);
                        findViewById( R.id.sectionEvent2Border).setVisibility(View.VISIBLE);
                        TextView eventTitle2 = (TextView) findViewById(R.id.eventTitle2);
                        setEventRecord((ImageView) findViewById( R.id.eventThumbImage2), (ImageView) findViewById( R.id.eventThumbImage2Bg), eventTitle2, (RatingBar) findViewById(R.id.eventRatings2), (TextView) findViewById(R.id.eventDateTime2));
                        eventTitle2.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v){
                                if(contentId2 != null){
                                	myProgressDialog = ProgressDialog.show(thisContext, "Opening event view", "Please wait...", true);
                                	new Thread() {
     	    	                    public void run() {
     	    	                        try{
     	    	                        	Intent eventIntent2 = new Intent(thisContext,EventDetail.class);
     		            	    		    eventIntent2.putExtra("cId", contentId2);
     		            	    		    startActivity(eventIntent2);
     	    	                        } catch (Throwable t) {
     	    	                   }
     	    	                  }
     	    	                }.start();
                                }
                            }
                        });
                    }
                    else if (i == 2) {
                        try {
                            contentId3 = eventRecord.getString("contentId");
                        }
                        catch (JSONException e) {
                        }
                        findViewById( R.id.sectionEvent3).setVisibility(View.VISIBLE);
                        findViewById( R.id.sectionEvent3Border).setVisibility(View.VISIBLE);
                        TextView eventTitle3 = (TextView) findViewById(R.id.eventTitle3);
                        setEventRecord((ImageView) findViewById( R.id.eventThumbImage3), (ImageView) findViewById( R.id.eventThumbImage3Bg), eventTitle3, (RatingBar) findViewById(R.id.eventRatings3), (TextView) findViewById(R.id.eventDateTime3));
                        eventTitle3.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v){
                                if(contentId3 != null){
                                	myProgressDialog = ProgressDialog.show(thisContext, "Opening event view", "Please wait...", true);
                                	new Thread() {
     	    	                    public void run() {
     	    	                        try{
     	    	                        	Intent eventIntent3 = new Intent(thisContext,EventDetail.class);
     		            	    		    eventIntent3.putExtra("cId", contentId3);
     		            	    		    startActivity(eventIntent3);
     	    	                        } catch (Throwable t) {
     	    	                      }
     	    	                   }
               					}.start();
                                }
                            }
                        });
                    }

                }
                catch (JSONException e) {
                    // A failed getJSONObject is logged and skips that index, so the row keeps its
                    // layout visibility.
                    Log.i("Exception:", e.getLocalizedMessage());
                }
            }

            // Show all related events:
            TextView eventsShowAllView = (TextView) findViewById( R.id.btn_eventsShowAll);
        	// The show-all button appears whenever there is at least one event, including when
        	// there are fewer than four.
        	if (eventsShowAllView != null) {
    	        	eventsShowAllView.setVisibility(View.VISIBLE );
    	        	eventsShowAllView.setOnClickListener(new View.OnClickListener() {
       	             public void onClick(View v) {
       	            	 myProgressDialog = ProgressDialog.show(thisContext, "Opening event list", "Please wait...", true);
				        			new Thread() {
					                public void run() {
						                    try{
						                    	Intent listIntent = new Intent(thisContext, DirectoryDetailRelatedEvents.class);
					    	                	// The full array is passed, not only the entries
					    	                	// shown as rows.
					    	                	DirectoryDetailRelatedEvents.eventsListing = eventsListing;
					    	                	startActivity(listIntent);
						                    } catch (Throwable t) {
									         }
					                }
					            }.start();
       	         }
    	        });
        }
        }
        else {
 			// Without events, both the events section and the show-all section are hidden.
 			findViewById(R.id.eventsSection).setVisibility(View.GONE);
			findViewById(R.id.eventShowAllSection).setVisibility(View.GONE);

        }

     } //end loadViewData


     /**
      * Builds the query "cid=" plus the id, so "42" gives "cid=42" and a null id gives "cid=null".
      * Utils.getServerUrl pairs the query with the action name "getDirectoryDetail", and the
      * handler's parsed result goes through Utils.logErrorCode, whose return value becomes the
      * record.
      */
     private JSONObject getContentDetails(String contentId) {
        // A new handler is created and stored in the field on each fetch.
        jsonHandler = new JsonHandler();
        String params = "cid=" + contentId;
        return Utils.logErrorCode(jsonHandler.getHttpJson(Utils.getServerUrl(
                "getDirectoryDetail", params)));
    	
    }

    /**
     * Fills one related-event row from eventRecord. thumbView, titleView and dateTimeView are
     * null-checked; thumbBgView and ratingsView are used directly.
     */
    private void setEventRecord( ImageView thumbView, ImageView thumbBgView, TextView titleView, RatingBar ratingsView, TextView dateTimeView) {

        String url = null;

        // Get Small ThumbUrl
        try {
            // Events use the small thumbnail key, unlike the record's "thumbUrl".
            url = eventRecord.getString("smallThumbUrl");
        }
        catch (JSONException e) {
            // Do nothing
        }

        // Details image View:

        if (thumbView != null) {
            if (url != null && !url.equals("")) {
            	// Event thumbnails are requested square at the size Utils computes from 75.
            	int thumbSize = Utils.getThumbSize(75);
				ImageLoader.getInstance(thisContext).load(thisContext, thumbView, url, true, false, thumbSize, thumbSize, R.drawable.thumbloading_small);
                thumbView.setVisibility(View.VISIBLE);
                thumbBgView.setVisibility(View.VISIBLE);
            }
            else {
                thumbView.setVisibility(View.GONE);
                thumbBgView.setVisibility(View.GONE);
            }
        }

        // Details Title View:
        if (titleView != null) {
            try {
                titleView.setText(eventRecord.getString("title"));
            }
            catch (JSONException e) {
                // Set blank if title is not found
                titleView.setText("");
            }
        }

        // Details Ratings:
        float ratingValue = 0;
        try {
            ratingValue = (float) eventRecord.getDouble("rating");
        }
        catch (JSONException e) {
            // Keep zero rating if rating is missing or wrong
        }

        // The star count is reset to five on every call, so each row's bar matches the main rating
        // bar.
        ratingsView.setNumStars(5);
        ratingsView.setRating(ratingValue);

        // Event Date View:
        if (dateTimeView != null) {
            try {
                // Utils.getFormatedDate converts from a day-name, day, month, year and 24-hour
                // time pattern to a month, day and year followed by 12-hour time with AM or PM.
                dateTimeView.setText(Utils.getFormatedDate(
          			   eventRecord.getString("eventDate"),
          			   "EEE, dd MMM yyyy HH:mm:ss",
          			   "MMM dd, yyyy | hh:mm a"));
            }
            catch (JSONException e) {
                // Set blank if event date is not found
                dateTimeView.setText("");
            }
        }
    }

    /**
     * Adds the search functionality using onClick handler. This should be
     * called after setContentView().
     */
    public void setTitleSearchHandler() {
        // Set onClickListener for the search button
        ImageView seachIcon = (ImageView)findViewById(R.id.headerSearch);
       // The icon sits in the custom title layout, so this works only after setTitleAndContentView
       // has installed that title; the null check lets layouts without the icon pass.
       if (seachIcon != null) {
          seachIcon.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                onSearchRequested();
             }
          });
       }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The value from super is returned, so the menu shows whenever the platform would show it.
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, HOME, 0, R.string.home).setIcon(
                R.drawable.ic_menu_home);
        // While the application is blocked, only the home item is added.
        if(!Utils.isApplicationBlocked()){
        // 115 has no named constant; onOptionsItemSelected matches the same literal.
        menu.add(0, 115, 0, R.string.global_search).setIcon(
                R.drawable.ic_menu_search);
        menu.add(0, SHARE_ME, 0, R.string.share).setIcon(R.drawable.ic_menu_share);
        menu.add(0, SETTINGS, 0, R.string.settings).setIcon(
                R.drawable.ic_menu_settings);
        }
        return result;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case HOME:
                // CLEAR_TOP with SINGLE_TOP returns to an existing home instance and removes the
                // activities above it, instead of stacking a new copy.
                intent = new Intent().setClass(this, Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
                startActivity(intent);
                return true;
            case 115:
                // DEFAULT_KEYS_SEARCH_LOCAL makes keys typed afterwards start a local search.
                setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
                onSearchRequested();
                return true;
            case SETTINGS:
                startActivity(new Intent().setClass(this, AppSettings.class));
                return true;
            case SHARE_ME:
                // Defaults to an empty string, so sharing still runs when the record has no link.
                String linkUrl = "";
                try {
                	linkUrl = contentDetails.getString("linkUrl");
                }
                catch (JSONException e) {
                	// Do nothing if link is not found
                }
                
        	    String contentTitle = "";
                try {
                	contentTitle = contentDetails.getString("title");
                }
                catch (JSONException e) {
                	// Do nothing if title is not found
                }
        		Utils.actionShare(this, contentTitle, linkUrl);
                return true;
        }
        // Ids not matched above go to the platform's handling.
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
		// Dismisses only the last dialog shown, so no dialog outlives the activity when the next
		// screen opens.
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
		super.onPause();
	}
    
    protected void setTitleAndContentView() {
		// Window features must be requested before setContentView, and setFeatureInt must come
		// after it. setTitleSearchHandler goes last because the icon lives in the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.details_directory);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_directory);
		setTitleSearchHandler();
	}
}
