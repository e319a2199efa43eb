package fli069.com.mumbaikar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import url.handlers.JsonHandler;

import utils.DBAdapter;
import utils.FileOperation;
import utils.Utils;

/**
 * Entry screen: it either shows the expiry alert, or makes sure terms are stored and then starts
 * Mumbaikar.
 */
public class Splash extends Activity {
	
	//activity context for future use
	public static Context me = null;

	//Shared Preferences
	public static SharedPreferences settings;
	public static final String PREFS_NAME = "MumbaikarPrefs";

	//Denicity
	public static String deviceDenicity = "HIGH";

	//Database Access information
	private DBAdapter appDb;
	
	//Activity active flag
	protected boolean _active = true;
	
	//Minimum splash screen time in milliseconds
	protected int _splashTime = 100;
	
	//Progress bars    
	private ProgressBar progressHorizontal;
    private ProgressBar progressRotate;

    //Test mode and Expiration variables
    public static boolean isBeta = false;
    public static Calendar expiryDate = Calendar.getInstance();
    public static Calendar todayDate = Calendar.getInstance();
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.splash);
        	
        me = this;
        	
        // Only year, month and day are set here; the time-of-day fields keep their current values.
        todayDate.set(todayDate.get(Calendar.YEAR), todayDate.get(Calendar.MONTH), todayDate.get(Calendar.DATE));
        // Calendar months are zero-based, so this argument is one less than the calendar month.
        expiryDate.set(2010, 03, 28);
        	
        setProgressBarVisibility(true);
        	
        progressHorizontal = (ProgressBar)findViewById(R.id.progress_horizontal);
        progressRotate = (ProgressBar)findViewById(R.id.progress);
        	
        //Check expiry of the application
        if(Utils.isApplicationBlocked())
        {
        	// When blocked, loadViewData never runs, so Mumbaikar is not started from here.
        	progressHorizontal.setVisibility(View.GONE);
    		progressRotate.setVisibility(View.GONE);
        		
    		Utils.buildAlertMessageTestModeExpired(me);
        }
        else  //load app-view
        {
        	loadViewData();
        }
    } 
	
	
	/*
	 * load view data for initial set up.
	 */
	protected void loadViewData()
	{
		
		//Intent object
		final Intent intent = new Intent().setClass(this, Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		//Get Device Denicity
    	deviceDenicity = Utils.getDeviceDencity();
    	
    	//Shared Preference
		settings = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
    	
		//Set Horizontal progress
    	setProgress(progressHorizontal.getProgress() * 100);
		
    	//Check if database should be recreated	
    	if (settings.getBoolean("clearDb", false)) {
    		
			FileOperation.clearDb(); //clear database
			
	    	// Reset the flag so the database is not cleared again on subsequent launches of the app
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putBoolean("clearDb", false);
	    	editor.commit();
	    }
    	
    	//create database if not exist
    	appDb = new DBAdapter(me);
    	
    	//Check database
		int count = appDb.getTermsCount();
		// With no terms stored, they are fetched from the server. Without connectivity no thread
		// starts, so the splash stays up and Mumbaikar is not launched.
		if (count == 0) { //Add terms data into db
			
			//Check connectivity 
			if (Utils.checkInternetConnectivity(this)) {
			
	        	// The fetch and inserts run off the UI thread, and appDb is closed only after
	        	// every insert.
	        	new Thread() {
	        		public void run()
	        		{
	        			Log.i("Creating:","Adding Term data");
	        			
	        			//Insert Terms to db.
	        			insertTermsData(me, appDb, progressHorizontal);
	        			
	        			//db close
	            		appDb.close();
	        			
	        			//Kill this activity and Launch main application
	                	Splash.this.finish();
	                	Splash.this.startActivity(intent);
	        			
	        		}
	        	}.start();	
			}
		} else { 	
			progressHorizontal.setVisibility(View.GONE);
			
	    	//Wait for the minimum splash time unless the user touches the screen
	    	new Thread() {
	    		public void run()
	    		{
	    			// Waits in 100 ms steps until _splashTime is reached; at 100 that is one pass.
	    			// A touch clears _active and ends the loop early.
	    			int waited = 0;
					try
					{
						while(_active && (waited < _splashTime))
						{
							sleep(100);
							
							if(_active)
							{
								waited += 100;
							}
						}
					} catch (InterruptedException e)
					{
						//Do nothing
					} finally
					{						
						// This is in finally so that Mumbaikar starts even if the sleep is
						// interrupted.
						Splash.this.finish();
						
						//Close database
			    		appDb.close();
					
						Splash.this.startActivity(intent);	
					}
	    		}
	    	}.start();
			
		}
	}
	
	/*
	 * 
	 * Inserting terms to Database.
	 * 
	 */
	public void insertTermsData(Context ct, DBAdapter DB, ProgressBar progressHorizontal) {
		/*********Start Inserting terms***********/
		
		JsonHandler jsonHandler = new JsonHandler();

		JSONObject jsonResponce = jsonHandler.getHttpJson(Utils.getServerUrl("getTerms")); //get Json Object from url
		
		//Declaration of json array object
		JSONArray JsonArrayTermList = new JSONArray();
		
		//Try to retrieve the terms key from the object 
		try {
			// If the response has no "terms" key, the array stays empty and nothing is inserted.
			JsonArrayTermList = jsonResponce.getJSONArray("terms");
		} catch (JSONException e) {
			Log.e("Error: ","Error while creating Json array");
		}
				
		//Json object for each term fields
		JSONObject jsoTerm = new JSONObject();
		
		//String variables for term fields
		String terms_name = null;
		String terms_description = null;
		String terms_type =  null;
		
		//Int variables for term fields
		int terms_term_id = 0;
		int terms_left = 0;
		int terms_right = 0;
		int terms_parent = 0;
		int terms_sort_order = 0;
		
		//loop through the json list and add each item to database
		for (int i = 0; i < JsonArrayTermList.length(); i++) {

			try {
				//retrieving each terms 
				jsoTerm = JsonArrayTermList.getJSONObject(i);

				//Retrieve each field from term and pass it to terms variable
				try { 
					// Each key has its own try, so a missing key clears only that field to 0 or
					// null, and no value of the previous term is stored with this one.
					terms_term_id = jsoTerm.getInt("termId");
				} catch (JSONException e) {
					terms_term_id = 0;
				}
				
				try { 
					terms_name = jsoTerm.getString("name");
				} catch (JSONException e) {
					terms_name = null;
				}

				try { 
					terms_description = jsoTerm.getString("description");
				} catch (JSONException e) {
					terms_description = null;
				}

				try {
					terms_left = jsoTerm.getInt("left");
				} catch (JSONException e) {
					terms_left = 0;
				}

				try {
					terms_right = jsoTerm.getInt("right");
				} catch (JSONException e) {
					terms_right = 0;
				}

				try {
					terms_parent = jsoTerm.getInt("parent");
				} catch (JSONException e) {
					terms_parent = 0;
				}

				try {
					terms_sort_order = jsoTerm.getInt("sortOrder");
				} catch (JSONException e) {
					terms_sort_order = 0;
				}

				try {
					terms_type = jsoTerm.getString("type");
				} catch (JSONException e) {
					terms_type = null;
				}

				//Insert term variables to database 
				DB.insertTerms(terms_term_id, terms_name, terms_description, terms_left, terms_right, terms_parent,terms_sort_order, terms_type);

				// Runs for i = 0, 5, 10, and so on, adding 5 each time: after 20 terms the bar
				// reads 20.
				if ((i%5 == 0)) {  //loading progress
					progressHorizontal.incrementProgressBy(5);
					
					// Window progress runs from 0 to 10000, hence the factor of 100: a bar value
					// of 20 becomes 2000.
					setProgress(progressHorizontal.getProgress() * 100);
				} 
			} catch (JSONException e) {
				Log.e("Error: ","Error while creating Json array");
			}

		}
		/********** End Enserting terms ***********************/
		
	}

	/**
	 * Processes the motion down event that occur on the screen. 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
	    // _active is never set back to true, so the wait loop exits at its next check.
	    if (event.getAction()==MotionEvent.ACTION_DOWN)
	      _active=false;
	    
	    return true;
	}
	
	
}
