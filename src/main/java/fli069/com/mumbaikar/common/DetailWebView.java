/*
 * Shows one record in a WebView by filling an HTML template from the app's assets with the
 * record's title, author, date and body. Callers set the static dataObject before starting the
 * activity; onCreate sets up the custom title and, unless the application is blocked, loadViewData
 * reads the fields with fallbacks, substitutes them into the template placeholders,
 * percent-encodes the characters that loadData would treat as URL syntax and loads the result. The
 * options menu offers home, local search and settings.
 */
package fli069.com.mumbaikar.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Utils;

public class DetailWebView extends Activity {
	/**
	 * Shared input set by the launching screen, such as CommentsListing; loadViewData reads it
	 * once, so it must be assigned before the activity starts.
	 */
	public static JSONObject dataObject = new JSONObject();
	public static String viewType;
	
	//Loading URL
	WebView mWebView;
	
	/** Menu IDs. */
    private static final int HOME = Menu.FIRST;
    private static final int SETTINGS = Menu.FIRST + 1;
    private static final int GLOBAL_SEARCH = 115;

	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    //Update the title's custom view
        setTitleAndContentView();
	    
        if(Utils.isApplicationBlocked())
        	Utils.buildAlertMessageTestModeExpired(this);
        else
        	loadViewData();
	}
	
	private void loadViewData() {
		mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        String title = "";
        try {
        	title = dataObject.getString("title");
        } catch(JSONException e) {}
        // A missing or empty title falls back to contentTitle, which CommentsListing adds to
        // comment records; if that is missing too, the title stays empty.
        if(title.equals("")) {
        	title = "";
        	try {
        		title = dataObject.getString("contentTitle");
            } catch(JSONException e) {}
        }
        
        // Each missing field falls back to a default instead of failing: the fixed author string
        // below, and an empty body and date.
        String author = "Mumbaikar";
        try {
        	author = dataObject.getString("author");
        } catch(JSONException e) {}
        
        String body = "";
        try {
        	body = dataObject.getString("body");
        } catch(JSONException e) {}
        String date = "";
        try {
        	String pubDate = dataObject.getString("pubDate");
        	// pubDate is parsed with seconds and English day and month names, then written back
        	// without seconds in the device's default locale; text after the seconds is ignored by
        	// parse, and a value that does not match leaves the date empty.
        	SimpleDateFormat pf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        	SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
        	try {
        		Date dateTT = pf.parse(pubDate);
				date = df.format(dateTT);
			} catch (ParseException e) {
				date = "";
			}
        } catch(JSONException e) {}
        
        String htmlFileContent = null;
        
        try {
			//Read the input file
		    InputStream is = getAssets().open("webviewtemplate.html");
		    // The whole asset is read with a single read call into a buffer sized by available(),
		    // and the bytes are decoded with the platform default charset.
		    int size = is.available();
		    byte[] buffer = new byte[size];
		    is.read(buffer);
		    is.close();
		    
			htmlFileContent = new String(buffer);
        } catch(IOException e) {
        	Log.i("IoError", "Error");
        }
        
        if(htmlFileContent != null) {
	        //Replace the contents of the html file with database values
	        htmlFileContent = htmlFileContent.replace("<!-- VARIABLE_TITLE -->", TextUtils.htmlEncode(title));
	        htmlFileContent = htmlFileContent.replace("<!-- VARIABLE_AUTHOR -->", TextUtils.htmlEncode(author));
	        htmlFileContent = htmlFileContent.replace("<!-- VARIABLE_DATE -->", TextUtils.htmlEncode(date));
	        htmlFileContent = htmlFileContent.replace("<!-- VARIABLE_BODY -->", body);
        
	        // loadData takes the string as data-URL content, where ', #, % and ? would be read as
	        // URL syntax, so each is percent-encoded; 50% off? becomes 50%25 off%3f, and the
	        // single pass over the characters means a produced %25 is never encoded again.
	        StringBuilder buf = new StringBuilder(htmlFileContent.length());
	        for(char c: htmlFileContent.toCharArray()) {

	            switch(c) {
	                case '\'':
	                    buf.append("%27");
	                    break;
	                case '#':
	                    buf.append("%23");
	                    break;
	                case '%':
	                	buf.append("%25");
						break;
	                case '?':
	                	buf.append("%3f");
						break;
	                default:
	                    buf.append(c);
	                    break;
	            }
	        }
	        
	        //Load the html data content
	        mWebView.loadData(buf.toString(), "text/html", "utf-8");
        }
        else { //Load a page not found message
        	// Without the template, the page shows only the text 404.
        	mWebView.loadData("404", "text/html", "utf-8");
        }
	}
	
	private void setTitleAndContentView() {
		//Update the title's custom view
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom title is requested before setContentView and set after it, the order the
		// window requires.
		setContentView(R.layout.web_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		setTitleSearchHandler();
	}
	
	public void setTitleSearchHandler() {
		ImageView seachIcon = (ImageView) findViewById(R.id.headerSearch);
		//Add listener for this search icon
		if(seachIcon != null)
			seachIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
			    {
					onSearchRequested();
			    }
			});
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
		        	// DEFAULT_KEYS_SEARCH_LOCAL makes later typing on this screen start a local
		        	// search, and onSearchRequested opens the search box straight away.
		        	setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
			    	onSearchRequested();
		            return true;
		        case SETTINGS:
		        	startActivity(new Intent()
		                 .setClass(this, AppSettings.class));
		            return true;
	        }
	
	        return super.onOptionsItemSelected(item);
	}
	
}
