/*
 * Android screen that collects an incident report and sends it to a server. The report holds a
 * category taken from locally stored terms, a location, a description, a date, a time and an
 * optional photo. onCreate wires the form through loadViewData only when the app is not blocked
 * and a connection exists, and it loads the saved login from preferences. A post goes through
 * checkAndPostIncident: with no stored login, setAccountDetailsDialogView checks the entered
 * credentials on a worker thread and then calls postIncident on the UI thread. postIncident sends
 * the fields with md5 hashes on a worker thread and compares the server's "hash" with an expected
 * value to pick result 1 or -1 before finishing. Child screens hand back location and photo state
 * through the public static fields myGeoPoint and pictureTaken, which onActivityResult reads.
 */
package fli069.com.mumbaikar.incidents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.maps.GeoPoint;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.AppSettings;
import fli069.com.mumbaikar.common.MapGetLocation;
import fli069.com.mumbaikar.common.TakePicture;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import url.handlers.HttpData;
import url.handlers.HttpRequest;

import utils.DBAdapter;
import utils.FileOperation;
import utils.TaxonomyTerms;
import utils.Utils;

public class IncidentPost extends Activity {

	
	/**
	 * Set in onCreate and used as the dialog and intent context from worker threads and from the
	 * inner dialog view.
	 */
	public static Context thisContext = null;
	
	/**
	 * Preference file that holds loginName, password and imageQuality.
	 */
	public static final String PREFS_NAME = "MumbaikarPrefs";
	
	private DBAdapter AppDb;
	
	/**
	 * Terms loaded in loadViewData; spinner position p above 0 maps to termListing.get(p - 1),
	 * because position 0 is a placeholder.
	 */
	List<TaxonomyTerms> termListing;
	/**
	 * Form fields for the request, built again on every call to postIncident.
	 */
	public Map postData;
	/**
	 * Passed to DBAdapter.getTerms to choose which set of terms fills the spinner.
	 */
	private String type = "i";
	
	/**
	 * Last server response; showResultMessage parses its data as JSON.
	 */
	public HttpData httpData;

	protected ProgressDialog myProgressDialog;
	
	protected AlertDialog.Builder builder;
	/**
	 * Holds the login dialog so its own view can cancel it; showResultMessage also stores its
	 * dialogs here.
	 */
	private static AlertDialog alertDialog;
	
	/**
	 * Id of the selected term, where 0 means nothing is chosen and postIncident refuses to send.
	 * Because the field is static, a value left by an earlier instance preselects the matching
	 * spinner entry.
	 */
	public static int catId;
	public static SharedPreferences settings;
	/**
	 * Empty until read from preferences or accepted in the login dialog; checkAndPostIncident
	 * treats an empty value as not logged in.
	 */
	private String email = "";
	private String password = "";
	/**
	 * Photo to upload. postIncident attaches it only when exists() is true, and onActivityResult
	 * points it at temp.jpg in app storage.
	 */
	private File imageFilePath = new File("");
	
	private static TextView txtWhereHappened;
	private static TextView txtDescription;
	private static TextView txtIncidentDate;
	private static TextView txtIncidentTime;
	private static Spinner selectWhatHappened;
	private static ImageView imgPreview;
	
	private static Button btnWhereHappened;
	private static Button btnTakePicture;
	private static Button btnUseGallery;
	private static Button btnSelectDate;
	private static Button btnSelectTime;
	private static Button btnPostIncident;
	
	/**
	 * Coordinates as microdegree integers. The field is given to MapGetLocation before the map
	 * opens and read again when the PICK_LOCATION result arrives.
	 */
	public static GeoPoint myGeoPoint;	
	private LocationManager locationManager;
	private Criteria criteria;
	private String provider;
	private LocationListener locationListner;
	
	private Calendar calendar;
	
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
	/**
	 * Ids for showDialog and onCreateDialog. They are separate from the request codes below, even
	 * though some values coincide.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	/**
	 * monthArray is indexed by the Calendar month (0 to 11) and dayArray by the day of the month
	 * minus 1, so dayArray needs at least 31 entries.
	 */
	String[] monthArray;
	String[] dayArray;
		
	
	/**
	 * Request codes matched in onActivityResult.
	 */
	static final int PICK_LOCATION = 0;
	static final int TAKE_PICTURE = 1;
	static final int SELECT_FROM_LIB = 3;
	/**
	 * Menu ids: HOME is Menu.FIRST and SETTINGS follows it; the search item uses the literal 115.
	 */
	private static final int SETTINGS = Menu.FIRST + 1;
    private static final int HOME = Menu.FIRST;
	/**
	 * onActivityResult loads temp.jpg only while this is true and then clears it.
	 */
	public static Boolean pictureTaken = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        // Must be set before any dialog, thread or intent in this class uses it.
        thisContext = this;
        // The layout has to exist before loadViewData looks up views by id.
        setTitleAndContentView();

        
		// When the app is blocked, only the alert is shown and none of the form is wired.
		if(Utils.isApplicationBlocked()){
			Utils.buildAlertMessageTestModeExpired(this);
		}else{
			
			// Fallback point used until setMyCurrentLocation finds a last known location.
			myGeoPoint = new GeoPoint(19010271, 72818861); //Default location
			monthArray = getResources().getStringArray(R.array.months);
			dayArray = getResources().getStringArray(R.array.days);
			
			// Without a connection the form stays unwired and settings is not read.
			if(Utils.checkInternetConnectivity(this)){
				settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				email = settings.getString("loginName", "");
				password = settings.getString("password", "");
				loadViewData();
			}
		}
    }

	private void loadViewData(){
	

		calendar = Calendar.getInstance();

		imgPreview = (ImageView) findViewById(R.id.imgPreview); 

		selectWhatHappened = (Spinner) findViewById(R.id.selectWhatHappened);
		
		//Retrieve categories from database
    	AppDb = new DBAdapter(this);
    	// The terms are read, the adapter is closed, and termListing keeps the returned list.
    	termListing = AppDb.getTerms(type);
    	AppDb.close();
    	
		List<String> termList = new ArrayList<String>();
    	int selected = 0;
    	// The placeholder shifts every term down by one. If catId equals the id of termListing[2],
    	// selected becomes 3.
    	termList.add("Select an option");
    	for (int i = 0; i < termListing.size() ; i++) {
    		
    		TaxonomyTerms term = termListing.get(i);
			termList.add(term.name);
			// check if current term is the one selected by user 
			if(term.termId == catId){
				selected = i + 1;
			}
    	}
    	
    	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,termList);
    	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	selectWhatHappened.setAdapter(spinnerArrayAdapter);
    	selectWhatHappened.setSelection(selected);
    	// Turns a spinner position back into a term id; choosing the placeholder resets catId to
    	// 0.
    	selectWhatHappened.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	    		if(position != 0){
					catId = termListing.get(position - 1).termId;
				}else{
					catId = 0;
				}
		    }
		
			public void onNothingSelected(AdapterView<?> parent) {
				Log.i("Nothing:", "Nothing selected");
			}
		});
    	
    	txtWhereHappened = (EditText) findViewById(R.id.txtWhereHappened);
    	setMyCurrentLocation();
		
    	btnWhereHappened = (Button) findViewById(R.id.btnWhereHappened);
    	btnWhereHappened.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View V){
				// MapGetLocation is seeded with the current point so the map starts there, and its
				// result is handled under PICK_LOCATION. Any exception raised while launching is
				// swallowed.
				new Thread() {
					public void run() {
						try{							

							MapGetLocation.myGeoPoint = myGeoPoint;
							startActivityForResult(new Intent()
								.setClass(thisContext, MapGetLocation.class), PICK_LOCATION);
							
						}catch(Exception e){
						}
					}
				}.start();
			}
		});
    	
		txtDescription = (EditText) findViewById(R.id.txtDescription);
	
		btnTakePicture = (Button) findViewById(R.id.btnTakePicture); 
		btnTakePicture.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View V){
				new Thread() {
					public void run() {
						try{
							// Its result is handled under TAKE_PICTURE, which depends on
							// pictureTaken rather than on the returned Intent.
							startActivityForResult(new Intent().setClass(thisContext, TakePicture.class), TAKE_PICTURE);
						}catch(Exception e){
						}
					}
				}.start();
			}
		});
		
		btnUseGallery = (Button) findViewById(R.id.btnUseGallery); 
		btnUseGallery.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View V){
				new Thread() {
					public void run() {
						try{
							// Opens a picker over internal media-store images; the chosen Uri
							// comes back under SELECT_FROM_LIB.
							startActivityForResult(new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.INTERNAL_CONTENT_URI),
									SELECT_FROM_LIB);
							
						}catch(Exception e){
						}
					}
				}.start();
			}
		});
		

			
    	txtIncidentDate = (TextView) findViewById(R.id.txtIncidentDate);
    	btnSelectDate = (Button) findViewById(R.id.btnSelectDate); 
    	btnSelectDate.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View V){

				showDialog(DATE_DIALOG_ID);
			}
		});
    	
    	// The date fields start at today's date before updateDateDisplay indexes the name arrays
    	// with them.
    	mYear = calendar.get(Calendar.YEAR);
    	mMonth = calendar.get(Calendar.MONTH);
    	mDay = calendar.get(Calendar.DAY_OF_MONTH);
    	updateDateDisplay();

    	txtIncidentTime = (TextView) findViewById(R.id.txtIncidentTime);
    	btnSelectTime = (Button) findViewById(R.id.btnSelectTime); 
    	btnSelectTime.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View V){

				showDialog(TIME_DIALOG_ID);
			}
		});  
    	
    	// The time starts at the current hour and minute in 24-hour form.
    	mHour = calendar.get(Calendar.HOUR_OF_DAY);
    	mMinute = calendar.get(Calendar.MINUTE);
    	updateTimeDisplay();
    	
		btnPostIncident = (Button) findViewById(R.id.btnPostIncident);
		btnPostIncident.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View V){

				checkAndPostIncident();
			}
		});

		// Add Terms to the textview
		TextView txtTermsAndConditions = (TextView) findViewById(R.id.txtTermsAndConditions);
  	  	// LinkMovementMethod makes the links in the HTML terms text clickable.
  	  	txtTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
  	  	String text = Utils.getTOCText();
  	  	txtTermsAndConditions.setText(Html.fromHtml(text));
  	  	
    }

	public void checkAndPostIncident(){
		
		// Both stored values must be non-empty. Otherwise the login dialog opens, and its save
		// handler calls postIncident after a successful check.
		if(!"".equals(email) && !"".equals(password)){
			postIncident();	
		}else{
			loadAccountPopupDialog();
		}
	}
	
	/**
	 * Always returns true. The dialog is kept in alertDialog so the inner view's buttons can
	 * cancel it.
	 */
	public boolean loadAccountPopupDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
		builder.setTitle("Login details");
		builder.setView(new setAccountDetailsDialogView(thisContext));
		alertDialog = builder.create();
		alertDialog.show(); 
		return true;
	}
	
	private void setMyCurrentLocation(){
    	
    	// Get a reference to the LocationManager object.
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Create a criteria object to retrieve provider
		criteria = new Criteria();
		// Asks for the best enabled provider with fine accuracy and low power, accepting cost and
		// skipping altitude and bearing.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Get the name of the best provider
		provider = locationManager.getBestProvider(criteria, true);
		locationListner = new MyLocationListener();
		// With every provider off there is no best one, and the default location stays.
		Location location = provider == null ? null : locationManager.getLastKnownLocation (provider);			
		if (location != null){
			// Degrees are scaled to microdegrees, so latitude 12.345678 becomes 12345678; the text
			// shows them back as "lat,lng" in degrees.
			myGeoPoint = new GeoPoint((int) (location.getLatitude()*1E6), 
                    (int) (location.getLongitude()*1E6));
			txtWhereHappened.setText(String.valueOf(myGeoPoint.getLatitudeE6()/1E6F) + "," + String.valueOf(myGeoPoint.getLongitudeE6()/1E6F));
		}
    }
	
	/**
	 * When an update arrives, replaces myGeoPoint and the location text; the provider and status
	 * callbacks do nothing.
	 */
	private class MyLocationListener implements LocationListener {
		
		public void onLocationChanged(Location argLocation) {
			myGeoPoint = new GeoPoint((int) (argLocation.getLatitude()*1E6), 
                    (int) (argLocation.getLongitude()*1E6));
			txtWhereHappened.setText(String.valueOf(myGeoPoint.getLatitudeE6()/1E6F) + "," + String.valueOf(myGeoPoint.getLongitudeE6()/1E6F));
			
		}
		
		public void onProviderDisabled(String provider) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	
	/**
	 * Stores the chosen date and refreshes the label; onCreateDialog passes the current fields to
	 * the picker.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDateDisplay();
            }
        };
        
	/**
	 * Stores the chosen hour (0 to 23) and minute and refreshes the label.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
 	        new TimePickerDialog.OnTimeSetListener() {
 	            
 	        	public void onTimeSet(TimePicker view, int hourOfDay, int minute){
 	        		mHour = hourOfDay;
 	        		mMinute = minute;
 	        		updateTimeDisplay();
 	        	}
	};
 	        
    /**
     * Called by the managed-dialog mechanism the first time each id is shown. The false argument
     * gives the time picker a 12-hour display, while mHour stays 0 to 23.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
      
        switch(id) {
            case DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this,
                            mDateSetListener,
                            mYear, mMonth, mDay);
                break;
            case TIME_DIALOG_ID:
                dialog = new TimePickerDialog(this,
                        mTimeSetListener,
                        mHour, mMinute, false);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Builds "day month year" from the name arrays. For example, mDay 5 and mMonth 2 give
     * dayArray[4], then monthArray[2], then the year.
     */
    private void updateDateDisplay() {
       txtIncidentDate.setText(new StringBuilder()
                
        .append(dayArray[mDay-1])
        .append(" ")
        .append(monthArray[mMonth])
        .append(" ")
        .append(mYear));
    }

    private void updateTimeDisplay() {
    	 txtIncidentTime.setText(new StringBuilder()
    		 .append(pad(mHour)).append(":")
             .append(pad(mMinute)));
    }
          
    /**
     * Adds a leading zero below 10: 7 gives "07" and 12 gives "12", so 9:05 is shown as "09:05".
     */
    private static String pad(int c) {
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data){
    	super.onActivityResult(requestCode,resultCode,data);
    	
    	FileInputStream photoStream;
    	
    	// The cases have no break, so a location result also runs the picture and gallery blocks.
    	// Each later block runs whenever its own check on pictureTaken or RESULT_OK passes,
    	// whatever the request code.
    	switch(requestCode){
    		
    		case PICK_LOCATION:
    			if(myGeoPoint != null){
    				txtWhereHappened.setText(String.valueOf(myGeoPoint.getLatitudeE6()/1E6F) + "," + String.valueOf(myGeoPoint.getLongitudeE6()/1E6F));
    			}
    		case TAKE_PICTURE:
    			
    					
    			if(pictureTaken){
    				// Used once, so a later result (the map falls through to here) does not reuse an old photo.
    				pictureTaken = false;
    				try {
    					// openFileInput and getFileStreamPath both refer to the app's private
    					// files folder, so the preview and the upload use the same temp.jpg.
    					photoStream = openFileInput("temp.jpg");
    					BitmapFactory.Options options=new BitmapFactory.Options();
    					// A sample size of 10 decodes a much smaller bitmap for the preview; for a
    					// taken photo, the full file on disk is still what gets uploaded.
    					options.inSampleSize = 10;
    					Bitmap img = BitmapFactory.decodeStream(photoStream,null,options);
    					photoStream.close();
    					
    					imgPreview.setImageBitmap(img);
    					imgPreview.setVisibility(View.VISIBLE);
    					imageFilePath = getFileStreamPath("temp.jpg");
    					
    					Log.i("Path", imageFilePath.toString());
    					
    				} catch (IOException e) {}
    				
    			}
    		
    		
    		case SELECT_FROM_LIB:
    			
    			if(resultCode == RESULT_OK){
    				Uri photoUri = data.getData();
    				
    				try {
    					
    					// This Uri path is replaced two steps later. The downsampled bitmap is
    					// written through FileOperation, and imageFilePath then names temp.jpg, so
    					// the reduced image is the one uploaded.
    					imageFilePath = new File(photoUri.getPath());
    					InputStream photoStreamNew = getContentResolver().openInputStream(photoUri);
    					BitmapFactory.Options options=new BitmapFactory.Options();
    					options.inSampleSize = 10;
    					Bitmap img = BitmapFactory.decodeStream(photoStreamNew,null,options);
    					photoStreamNew.close();
    					FileOperation._writeImage("temp", img, "jpg");
    					imageFilePath = getFileStreamPath("temp.jpg");
    					
    					imgPreview.setImageBitmap(img);
    					imgPreview.setVisibility(View.VISIBLE);
    					
    				} catch (IOException e) {}
    				

    			}
    	}
    	
    }
    
    private void postIncident(){
		
		String whereHappened = "";
		String description = "";
		String incidentDate = "";
		String incidentTime = "";
		// Reads the four fields, with empty strings as fallbacks.
		if(txtWhereHappened.getText().toString() != null){
			whereHappened = txtWhereHappened.getText().toString();
		}
		if(txtDescription.getText().toString() != null){
			description = txtDescription.getText().toString();
		}
		if(txtIncidentDate.getText().toString() != null){
			incidentDate = txtIncidentDate.getText().toString();
		}
		if(txtIncidentTime.getText().toString() != null){
			incidentTime = txtIncidentTime.getText().toString();
		}
		
		// A placeholder category or an empty description shows an error dialog and sends nothing.
		if(catId == 0 || description.equals(null) || description.equals("") ){

			AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
			builder.setTitle("Error").setMessage("Please select what happened and provide description for the incident.")
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			});
			Dialog dialog = builder.create();
			dialog.show();
		}else{
			
			String urlPath = Utils.getServerUrl("postIncident");
			
			HttpClient client = new DefaultHttpClient();
			
			try {
				
				postData = new HashMap();
				postData.put("email", email);
				// The password is sent as its md5, and the same md5 is used inside both hash
				// strings below.
				postData.put("password", Utils.md5(password));
				postData.put("catId", catId);
				postData.put("where", whereHappened);
				postData.put("description", description);
				postData.put("incidentDate", incidentDate);
				postData.put("incidentTime", incidentTime);
				
				// The server's "hash" has to equal this value: the md5 of "POSTSUCCESS-" followed
				// by the same fields joined with "-". Only then is the result 1.
				String successCodeShouldBe = Utils.md5("POSTSUCCESS-" + email + "-" + Utils.md5(password) + "-" + catId + "-" + whereHappened + "-" + description + "-" + incidentDate + "-" + incidentTime);
				// Request signature in the same field order as above, but with the "POSTINCIDENT-"
				// prefix.
				String hashCode = Utils.md5("POSTINCIDENT-" + email + "-" + Utils.md5(password) + "-" + catId + "-" + whereHappened + "-" + description + "-" + incidentDate + "-" + incidentTime);
				postData.put("hashCode", hashCode);
				
				
				// Shown before the worker starts; each path inside the worker dismisses it.
				myProgressDialog = ProgressDialog.show(this,
						"Posting incident", "Please wait...", true);
				
				//Create a thread
				new Thread() {
					public void run() {
						try{
							
							// With an existing photo file the request goes out with an attachment;
							// otherwise it sends only the form fields.
							if(imageFilePath.exists()){
								
								try{
								
								Map postDataFiles = new HashMap();
								
								// The preference string picks the target size. A positive return
								// from resizeImage switches the upload to scaledTemp.jpg,
								// otherwise the unscaled file is sent, and an unknown string also
								// sends it unscaled.
								String imageQuality = settings.getString("imageQuality", "Medium (800x600)");
								
								if(imageQuality.equals("Low (480x320)")){
									if(Utils.resizeImage(imageFilePath, 480, 320, "scaledTemp", "jpg") > 0){
										imageFilePath = thisContext.getFileStreamPath("scaledTemp.jpg");
									}
								}else if(imageQuality.equals("Medium (800x600)")){
									if(Utils.resizeImage(imageFilePath, 800, 600, "scaledTemp", "jpg") > 0){
										imageFilePath = thisContext.getFileStreamPath("scaledTemp.jpg");
									}
									
								}else if(imageQuality.equals("High (1024x768)")){
									if(Utils.resizeImage(imageFilePath, 1024, 768, "scaledTemp", "jpg") > 0){
										imageFilePath = thisContext.getFileStreamPath("scaledTemp.jpg");
									}
								}
								
								
								postDataFiles.put("attachedFile", imageFilePath);
								
								httpData = HttpRequest.postRequest (client, urlPath, postData, postDataFiles);
								
								myProgressDialog.dismiss();
		
								String returnMessage = httpData.data;
								JSONObject returnData = new JSONObject(returnMessage);
								
								
								// setResult(1) or setResult(-1) followed by finish hands the
								// outcome back to the screen that started this one.
								if(successCodeShouldBe.equals(returnData.getString("hash"))){
									setResult(1);
								}else{
									setResult(-1);
								}
								
								finish();
								
								}catch(Exception e){
									Log.i("Error", "File Error");
									myProgressDialog.dismiss();
								}
								
							}else{
								
								httpData = HttpRequest.postRequest (client, urlPath, postData);
								
								myProgressDialog.dismiss();
		
								String returnMessage = httpData.data;
								JSONObject returnData = new JSONObject(returnMessage);
								
								if(successCodeShouldBe.equals(returnData.getString("hash"))){
									setResult(1);
								}else{
									setResult(-1);
								}
								finish();
							}
							

			                
						}catch(Exception e){
							Log.i("Error", "Thread Error");
							myProgressDialog.dismiss();
						}
					}
				}.start();
				
			}catch(Exception e){
				
				Log.i("Debug", "Error occurred: " + e.getMessage());
				myProgressDialog.dismiss();
				showResultMessage("");
			
			}
		}
	}
		
	/**
	 * Parses httpData.data as JSON and compares its "hash" with the argument. A match shows the
	 * success dialog; a mismatch, or any Throwable such as a missing response, bad JSON or no
	 * "hash" key, shows the error dialog.
	 */
	public void showResultMessage(String successCodeShouldBe){
		
		try{
			
			String returnMessage = httpData.data;
			JSONObject returnData = new JSONObject(returnMessage);
			
			if(successCodeShouldBe.equals(returnData.getString("hash"))){
				builder = new AlertDialog.Builder(thisContext);
			 	builder.setTitle("Incident posted successfully");
			 	builder.setMessage("Thank you for being an alert citizen. Your incident has now been posted on cityreports.example");
			 	
			 	alertDialog = builder.create();
				alertDialog.show();
			}else{
				builder = new AlertDialog.Builder(thisContext);
			 	builder.setTitle("Incident post error");
			 	builder.setMessage("Error while posting the incident.");
				alertDialog = builder.create();
				alertDialog.show();
			}
			
			
		}catch(Throwable  e){
			
			builder = new AlertDialog.Builder(thisContext);
		 	builder.setTitle("Incident post error");
		 	builder.setMessage("Error while posting the incident.");
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	/**
	 * Login form inflated into this layout and prefilled with the current email and password.
	 */
	public class setAccountDetailsDialogView extends RelativeLayout {

		public setAccountDetailsDialogView(final Context context) {
			
			super(context);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dlg_account_login_settings, this);
			final EditText loginNameView = (EditText) layout.findViewById(R.id.loginName);
			final EditText passwordView = (EditText) layout.findViewById(R.id.password);
			final TextView errorMessageView = (TextView) layout.findViewById(R.id.errorMessage);
			final View accountLoginDialogView = layout.findViewById(R.id.accountLoginDialog);
			
			loginNameView.setText(email);
			passwordView.setText(password);
			
			TextView saveAndCloseView = (TextView) layout.findViewById(R.id.dlgSaveAndClose);

			saveAndCloseView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// The progress dialog opens before the empty checks, so every branch has to
					// dismiss it.
					final ProgressDialog thisProgressBar = ProgressDialog.show(thisContext,"Please wait...","Authenticating credentials", false);
					final String loginName = loginNameView.getText().toString();
					final String passwd = passwordView.getText().toString();
					if(loginName != null && !"".equals(loginName)){
						if(passwd != null && !"".equals(passwd)){
									
							new Thread() {
								public void run(){
									try{
										
										// Runs on a worker thread. On success the credentials are
										// saved to settings, which onCreate must already have
										// loaded, and kept in email and password for the coming
										// post.
										if(Utils.checkAccountInfo(loginName,passwd)){
											
											//Save updated settings
											SharedPreferences.Editor editor = settings.edit();
					    					editor.putString("loginName", loginName);
					    					editor.putString("password", passwd);
					    					email = loginName;
					    					password = passwd;
					    					editor.commit();
											
											thisProgressBar.dismiss();
											alertDialog.cancel();
											// Dialogs need the UI thread's looper.
											runOnUiThread(new Runnable() {
												public void run() {
													postIncident();
												}
											});
											
										}else{
											thisProgressBar.dismiss();
											// Views need the UI thread too.
											runOnUiThread(new Runnable() {
												public void run() {
													errorMessageView.setVisibility(View.VISIBLE);
													accountLoginDialogView.invalidate();
												}
											});
										}
									}catch(Exception e){}
								}
							}.start();								
						}else{ //Empty password: nothing to check, show the error
							thisProgressBar.dismiss();
							errorMessageView.setVisibility(View.VISIBLE);
						}
					}else{ //Empty login name: nothing to check, show the error
						thisProgressBar.dismiss();
						errorMessageView.setVisibility(View.VISIBLE);
					}
				}
			});

			TextView closeView = (TextView) layout.findViewById(R.id.dlgClose);
			closeView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only closes the dialog; nothing is posted and no credentials are saved.
					alertDialog.cancel();
				}
			});
		}
	}
	
	/**
	 * requestWindowFeature must come before setContentView, and setFeatureInt after it, for the
	 * custom title layout to be installed.
	 */
	public void setTitleAndContentView(){
		
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.post_incident);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_incidents);
        setTitleSearchHandler();
    
	}
	
	public void setTitleSearchHandler(){
		
        //Title search
        ImageView seachIcon = (ImageView) findViewById(R.id.headerSearch);
        // The title layout may lack the search icon, so a listener is attached only when the view
        // is found.
        if(seachIcon != null){
        	seachIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v){
				onSearchRequested();
			}
		});
        }
	}
	
	/**
	 * Home is always added; search (id 115) and settings are added only when the app is not
	 * blocked.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
		boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
        
        if(Utils.isApplicationBlocked() == false){
        	menu.add(0, 115, 0, R.string.global_search).setIcon(R.drawable.ic_menu_search);
        	menu.add(0, SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);
        }
        
        
        return result;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case SETTINGS:
                startActivity(new Intent().setClass(this, AppSettings.class));
                return true;
            case HOME:
            	// CLEAR_TOP with SINGLE_TOP brings an existing Mumbaikar instance forward and
            	// removes the screens above it.
            	startActivity(new Intent().setClass(this, Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            	return true;
            case 115:
            	// DEFAULT_KEYS_SEARCH_LOCAL makes typing start a local search before the search UI
            	// opens.
            	setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
                onSearchRequested();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Dismisses the progress dialog so it does not stay attached to a paused activity while an
	 * upload is still running.
	 */
	@Override
	protected void onPause() {
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
		super.onPause();
	}

}
