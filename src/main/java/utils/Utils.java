/*
 * Static helpers for an Android client of a web portal: cleanup of server text, dates and phone
 * lists, status images, MD5 hashing, login checks, server URL building, density-based sizing,
 * dialogs, sharing, location lookup and beta-expiry blocking. Much of it reads shared state from
 * Splash (me, isBeta, deviceDenicity, todayDate, expiryDate), so Splash must be set up before
 * URLs, device ID, density or blocking are queried. logErrorCode and isApplicationBlocked share
 * the betaExpired preference.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.Splash;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import url.handlers.HttpData;
import url.handlers.HttpRequest;

public class Utils {
	public final static String PREFS_NAME = "MumbaikarPrefs";
	/**
	 * Assigned only in the beta branch of isApplicationBlocked, and logErrorCode edits through it,
	 * so that branch must have run first.
	 */
	public static SharedPreferences settings;
	/**
	 * Set to 1 or 0 by the callback built in checkInternetConnectivity and read there right after
	 * registration.
	 */
	protected static int internetAvilable = 0;
	protected static int versionNumber = 1;
	/**
	 * Base of every request URL; the mumbaikar.server system property overrides the default, and
	 * it must end with a slash because the action is appended directly.
	 */
	private static String serverToUse = System.getProperty("mumbaikar.server", "http://cityportal.example/en/android/");

	/**
	 * Returns null for null or the literal "false", an empty string when parsing fails, otherwise
	 * the reformatted date; input is parsed with the US locale, output uses the default locale.
	 */
	public static String getFormatedDate(String dateString, String inputFormat, String outputFormat) {
		String date = null;
		if (dateString != null && !dateString.equals("false")){
			SimpleDateFormat sf = new SimpleDateFormat(inputFormat, Locale.US);
			SimpleDateFormat df = new SimpleDateFormat(outputFormat);
			date = ("");
			try {
			    Date dateTT = sf.parse(dateString);
			    date = df.format(dateTT);
			} catch (ParseException e) {
	
			}
		}
		return date;
	}
	
	/**
	 * Strips line feeds and carriage returns so a summary fits on one line; null stays null.
	 */
	public static String getFormatedSummary(String SummaryText) {
		String summary = null;
		if (SummaryText != null) {
			summary = SummaryText
									.replace("\n", "")
									.replace("\r", "");
		}
	    return summary;
	}
	
	/**
	 * Removes only carriage returns, keeping line feeds so paragraphs survive; null stays null.
	 */
	public static String getFormatedLongText(String longString) {
		String formatedString = null;
		if (longString != null) {
			formatedString = longString.replace("\r", "");
		}
	    return formatedString;
	}
	
	/**
	 * Turns a list such as ["123","456"] into {"123","456"} by removing brackets and quotes, then
	 * splitting on commas; spaces after commas are kept, and null or "false" gives null.
	 */
	public static String[] getFormatedPhoneNumbers(String phoneString) {
		String[] phone = null;
		if (phoneString != null && !phoneString.equals("false")){
			phone = phoneString
					.replace("[\"", "")
					.replace("\"]", "")
					.replace("\"", "")
					.split(",");
		}
		return phone;
	}
	
	/**
	 * Zero gives defaultMessage alone; otherwise the count is prefixed with no separator, so 3
	 * with " items" gives "3 items", and the suffixes must carry their own leading space. Negative
	 * counts take the plural form.
	 */
	public static String getFormatedCountMessage(int count, String defaultMessage, String singularMessage, String pluralMessage) {
		String countMessage;
		if (count == 0) countMessage = defaultMessage;
		else if (count == 1) countMessage = String.valueOf(count).concat(singularMessage);
		else countMessage = String.valueOf(count).concat(pluralMessage);
			
		return countMessage;
	}
	
	/**
	 * Status 1 hides the image; 2, 3 and 4 show the no-internet, no-records and no-comments
	 * drawables; any other value leaves the view unchanged.
	 */
	public static void setViewElementsFromStatus(Context context, ImageView imageView, int status) {
		switch (status) {
			case 1:	
				imageView.setVisibility(View.GONE);
				break;
			case 2:
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.nointernet);
				break;
			case 3:
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.norecords);
				break;
			case 4:
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.nocomments);
				break;
		}
	}
	
	public static String md5(String str) {
		String md5 = null;
		
		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(str.getBytes());
			// Signum 1 reads the digest as unsigned, so the hex string never starts with a minus
			// sign.
			BigInteger number = new BigInteger(1,messageDigest);
			// toString drops leading zero nibbles, so the loop below pads back to 32 characters; a
			// digest whose first byte is below 0x10 would otherwise give 31.
			md5 = number.toString(16);

			while (md5.length() < 32) md5 = "0" + md5;

		} catch (NoSuchAlgorithmException e) {

			md5 = null;

		}

		return md5;
	}
	
	public static String getMd5Hash(String input) {
		String md5 = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input.getBytes());
			BigInteger number = new BigInteger(1, messageDigest);
			md5 = number.toString(16);
			while (md5.length() < 32)
				md5 = "0" + md5;
		} catch (NoSuchAlgorithmException e) {
			md5 = null;
		}
		return md5;
	}
	
	/**
	 * Picks the largest unit the size strictly exceeds and truncates: 1024 gives "1024 Bytes",
	 * 1536 gives "1 KB", 3,000,000 gives "2 MB".
	 */
	public static String getSize(long size){
        String returnVal = "";
        if (size > 1024 * 1024)
            returnVal = size / (1024 * 1024) + " MB";
        else if (size > 1024)
            returnVal = size / 1024 + " KB";
        else
            returnVal = size + " Bytes";
        return returnVal;
    }
	//Check account info
	public static Boolean checkAccountInfo(String uName, String pass){
		// True only when the server reply equals the expected token; any exception, including a
		// failed request, yields false.
		Boolean returnVal = false;
        
        String urlPath = getServerUrl("checkLogin");
		HttpClient client	= new DefaultHttpClient();
		
		try{
			Map postData = new HashMap();
			postData.put("email", uName);
			postData.put("password", md5(pass));
			
			HttpData httpData = HttpRequest.postRequest(client,urlPath, postData);
			
			// Expected reply is the MD5 of LOGIN-SUCCESS-, the email, a dash and the password
			// hash, followed by a literal n, so the server must build the same string.
			String correctResult = md5("LOGIN-SUCCESS-" + uName + "-" + md5(pass)) + "n";
			
			if(correctResult.equals(httpData.data)) returnVal = true;
		}catch (Exception e) {
			Log.v("Debug","Error occurred: "+ e.getMessage());
		}
		return returnVal;
	}
	 
	/**
	 * Decodes the file, scales it with ImageUtilities.createScaledBitmap and returns what
	 * FileOperation._writeImage reports for the named output.
	 */
	public static int resizeImage(File imagePath, int width, int height, String scaledImageName, String scaledImageType) {
		
		Bitmap source = BitmapFactory.decodeFile(imagePath.getPath());
		
		final Bitmap destImage = ImageUtilities.createScaledBitmap(source, width, height);
		
		return FileOperation._writeImage(scaledImageName, destImage, scaledImageType);
	}

	/**
	 * Matches exact portrait pixel sizes: 240 wide with 320, 400 or 432 tall is LOW, 320x480 is
	 * MEDIUM, and every other size, including rotated ones such as 480x320, stays HIGH.
	 */
	public static String getDeviceDencity(){
		String deviceDenicity = "HIGH";
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = (Activity) Splash.me;
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		if ((screenWidth == 240 && screenHeight == 320)
				|| (screenWidth == 240 && screenHeight == 400)
				|| (screenWidth == 240 && screenHeight == 432)) {
			//LDPI
			deviceDenicity = "LOW";
		} else if (screenWidth == 320 && screenHeight == 480) {
			//MDPI
			deviceDenicity = "MEDIUM";
		} else if ((screenWidth == 480 && screenHeight == 800)
				|| (screenWidth == 480 && screenHeight == 854)) {
			//HDPI
			deviceDenicity = "HIGH";
		}
		return deviceDenicity;
	}
	
	/**
	 * Builds "type > name" from the taxonomy term with this ID; a catId of zero or less, or a term
	 * not found, gives "type > All".
	 */
	public static String getHeadingLabel(Context context, int catId, String type) {
		String label = null;
		if(catId > 0){
			DBAdapter AppDb = new DBAdapter(context );
			
			TaxonomyTerms termDetails = AppDb.getTermDetails(catId);
			
			AppDb.close();
			if(termDetails != null){
				label =  type + " > " + termDetails.name;
			}else{
				label =  type + " > All";
			}
		}else{
			label =  type + " > All";
		}
		return label;
	}
	/**
	 * Header row view showing the heading label for a category
	 */
	public static class addHeaderRow extends LinearLayout{
		/**
		 * Inflates title_row with this layout as parent, so the title is attached and its label
		 * looked up from the database during construction.
		 */
		public addHeaderRow(Context context,int catId, String type){
			super(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View headerView = inflater.inflate(R.layout.title_row, this);
	        TextView tv = (TextView) headerView.findViewById(R.id.titleRow);
	        tv.setText(getHeadingLabel( context, catId,  type));
	        headerView.setBackgroundColor(0x48484848);
		}
	}
	
	/**
	 * Non-cancelable yes/no dialog: Yes opens the system location settings through showGpsOptions,
	 * No only dismisses.
	 */
	public static void buildAlertMessageNoLocationProvider(final Context context, String message) {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage(message)
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    showGpsOptions(context);
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Non-cancelable notice whose Ok only dismisses, so stopping further use is left to the
	 * caller.
	 */
	public static void buildAlertMessageTestModeExpired(final Context context) {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage("The cityportal.example BETA application has expired. Please logon to cityportal.example for an update.")
	           .setCancelable(false)
	           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	private static void showGpsOptions(Context context) {
	    Intent gpsOptionsIntent = new Intent(
	            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    context.startActivity(gpsOptionsIntent);
	}
	
	/**
	 * Resets the flag, then registers a callback that sets it; the flag is read immediately, so
	 * the result is true only if WaitForInternet.setCallback called onConnectionSuccess before
	 * returning, or threw SecurityException.
	 */
	public static boolean checkInternetConnectivity(final Activity thisActivity) {
		internetAvilable = 0;
		
		WaitForInternetCallback callback = new WaitForInternetCallback(thisActivity) {
			public void onConnectionSuccess() {
				Utils.internetAvilable = 1;
			}

			public void onConnectionFailure() {
				Utils.internetAvilable = 0;
			}
		};

		try {
			WaitForInternet.setCallback(callback);
		} catch (SecurityException e) {
			callback.onConnectionSuccess();
		}
		
		return internetAvilable == 1;
	}
	
	/**
	 * Sends title and link as one plain-text line through the system chooser, with the title also
	 * as subject.
	 */
	public static void actionShare(Activity thisActivity, String contentTitle, String linkUrl) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND, null);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.setType("text/plain");
		String text = contentTitle+" "+linkUrl;
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, contentTitle);
		thisActivity.startActivity(Intent.createChooser(sendIntent, "Share through"));
	}
	
	public static String getDeviceId() {
	    TelephonyManager mTelephonyMgr = (TelephonyManager)
	    	Splash.me.getSystemService(Context.TELEPHONY_SERVICE); 

	    return mTelephonyMgr.getDeviceId();
	}
	
	public static String getApplicationMode(){
		String mode = "live";
		if(Splash.isBeta)mode = "beta";
		return mode;
	}
	
	/**
	 * Appends the action and the mode, ver, deviceId and dencity parameters to the base; only
	 * spaces are replaced (by +), no other character is escaped.
	 */
	public static String getServerUrl(String action) {
		String deviceDenicity = Splash.deviceDenicity;
		String url = serverToUse + action + "?mode="+getApplicationMode()+"&ver="+ versionNumber +"&deviceId="+ Utils.getDeviceId() +"&dencity="+ deviceDenicity;
		url = url.replace(" ","+");
		Log.i("Url:", url);
		return url;
	}
	
	/**
	 * Same as the one-argument form with params added after an ampersand, so params should be
	 * ready key=value pairs joined by &.
	 */
	public static String getServerUrl(String action, String params) {
		String deviceDenicity = Splash.deviceDenicity;
		String url = serverToUse + action + "?mode="+getApplicationMode()+"&ver="+ versionNumber +"&deviceId="+ Utils.getDeviceId() +"&dencity="+ deviceDenicity +"&"+ params;
		url = url.replace(" ","+");
		Log.i("Url:", url);
		return url;
	}
	
	public static String getTOCText() {
		return "By clicking the report now button you accept the <a href=\"http://www.cityportal.example/en/article/general/legal-disclaimer.html\">terms and conditions</a> of cityportal.example";
	}
	
	/**
	 * MEDIUM divides by 1.5 with rounding, LOW halves with integer division, anything else keeps
	 * the default: 90 gives 60 or 45, and 75 at LOW gives 37.
	 */
	public static int getThumbSize(int defaultSize) {
		String deviceDenicity = Splash.deviceDenicity;
		int thumbSize = defaultSize;
		if(deviceDenicity == "MEDIUM") {
			thumbSize = (int) Math.round((double)defaultSize/1.5);
		}else if(deviceDenicity == "LOW") {
			thumbSize = Math.round(defaultSize/2);
		}
		return thumbSize;
	}

	/**
	 * Return MyLocation static class
	 *
	 * This class is used to get current location using defined provider in android's location manager
	 * getMyCurrentLocation() function return current location as GeoPoint
	 */

	public static class getMyLocation{
		/**
		 * Shared result: reset to the default on each lookup, replaced by the last known fix, and
		 * overwritten whenever MyLocationListener receives an update.
		 */
		public static GeoPoint myGeoPoint;
		private static LocationManager locationManager;
		private static Criteria criteria;
		private static String provider;
		private static LocationListener locationListner;
		
		/**
		 * Function return current location in GeoPoint format
		 */

 		public static GeoPoint getMyCurrentLocation(Context context){
 			// Default location
 			// latitude: 19.0102713
 			// longitude: 72.8188619
			myGeoPoint = new GeoPoint((int) (19.0102713 * 1000000), (int) (72.8188619 * 1000000));
			// Call Location manager instance
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Call location Criteria class
			criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			
			// Get Provider from Location manager 
			provider = locationManager.getBestProvider(criteria, true);
			// Get Location listeners
			locationListner = new MyLocationListener();
			//Declare location from location manager
			Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);
		   
			// If the last known location is not null use it as the current location
		   	if (location != null) {
		        // Creating a GeoPoint object for the current location
		        myGeoPoint = new GeoPoint((int) (location.getLatitude() * 1000000), (int) (location.getLongitude() * 1000000));
		    }
		   	
		   	
		   	
		    // Stays the default point when no enabled provider exists or it has no last fix;
		    // coordinates are degrees times one million truncated, so 19.0102713 becomes 19010271.
		    return myGeoPoint;
		   
		    
		}

		/**
		 * Represent location listener
		 * It is static class to get current location
		 */
		
		private static class MyLocationListener implements LocationListener {

			public void onLocationChanged(Location argLocation) {
				myGeoPoint = new GeoPoint((int) (argLocation.getLatitude() * 1000000), (int) (argLocation.getLongitude() * 1000000));
				
			}

			public void onProviderDisabled(String provider) { }

			public void onProviderEnabled(String provider) { }

			public void onStatusChanged(String provider, int status, Bundle extras) { }
		}
		
		
		
	}
	/**
	 * A live build is never blocked; a beta is blocked when the betaExpired preference is 1 or
	 * Splash.todayDate is after Splash.expiryDate.
	 */
	public static boolean isApplicationBlocked(){
		boolean isApplicationBlocked = false;
		if(Splash.isBeta == false){
			isApplicationBlocked = false;
		}else{
			settings = Splash.me.getSharedPreferences(PREFS_NAME, 0);
			int betaExpired = settings.getInt("betaExpired", 0);
			if(betaExpired == 1){
				isApplicationBlocked = true;
			}else{
				if(Splash.isBeta == true && (Splash.todayDate.after(Splash.expiryDate) )){
					isApplicationBlocked = true;
				}
			}
		}
		
		return isApplicationBlocked;
	}
	
	/**
	 * Any non-empty error string in server JSON marks the beta as expired in preferences, which
	 * isApplicationBlocked then reports; a missing error key is ignored, and the same object is
	 * returned for chaining.
	 */
	public static JSONObject logErrorCode(JSONObject jsonObject){
		String errorCode = null;
		try{
			JSONObject object = jsonObject;
			errorCode = object.getString("error");
		}catch (JSONException e) {}
		
		if(errorCode != null && !errorCode.equals("")){
			SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("betaExpired", 1);	    
		    editor.commit();
		}
		return jsonObject;
	}
}
