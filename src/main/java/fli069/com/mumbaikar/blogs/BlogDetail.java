/*
 * Shows one blog post in a WebView. onCreate fetches the post's JSON record using the "cId" intent
 * extra, and loadViewData fills an HTML template from assets with the record's fields and loads
 * the result. The record and its id are kept in static fields, so they outlive this instance and
 * are reused when the screen is rebuilt from saved state. The options menu works on the same
 * record: it passes the id and title to CommentsListing through that class's static fields, and it
 * shares the title and link. A progress dialog shown before leaving the screen is dismissed in
 * onPause.
 */
package fli069.com.mumbaikar.blogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.AppSettings;
import fli069.com.mumbaikar.common.CommentsListing;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import url.handlers.JsonHandler;

import utils.Utils;

public class BlogDetail extends Activity
{
    /**
     * Static, so every BlogDetail instance sees the same record, and opening another post replaces
     * it.
     */
    private static JSONObject contentDetails;
    private JsonHandler jsonHandler;
    WebView mWebView;
    private static String contentId;
    String contentTitle=null; // Sharing title
	/**
	 * Menu.FIRST is 1, so the ids are HOME 1, SETTINGS 2, LISTCOMMENT 3 and SHARE_ME 8. They
	 * differ from each other and from the literal 115 used for search, so onOptionsItemSelected
	 * can tell them apart.
	 */
	private static final int HOME = Menu.FIRST;
	private static final int SETTINGS = Menu.FIRST + 1;
	private static final int LISTCOMMENT = Menu.FIRST + 2;
	private static final int SHARE_ME = Menu.FIRST + 7;
    protected ProgressDialog myProgressDialog;
    
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The window feature has to be requested before any content is set, so this runs before
        // anything else touches the views, including the blocked-application alert.
        setTitleAndContentView();		
		
		if(Utils.isApplicationBlocked())
		{
			Utils.buildAlertMessageTestModeExpired(this);
		}
		else
		{
			// A new process restores this screen with its intent but without the static record.
			if (savedInstanceState == null || contentDetails == null) {
				contentId = getIntent().getExtras().getString("cId");
				contentDetails = getContentDetails(contentId);
	        }
			// On a rebuild with saved state and the static record still present, no new request is
			// made and the cached record is shown again.
			loadViewData();
		}      
    }
    
    private void loadViewData()
    {    	
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        // org.json getString throws when a key is absent. Each field therefore falls back to "",
        // so its template placeholder is removed rather than left in the page.
        try {
			contentTitle = contentDetails.getString("title");
		} catch (JSONException e) {			
			contentTitle = "";
		}
        String author = "";
        try {
			author = contentDetails.getString("author");
		} catch (JSONException e) {			
		}
        String body = "";
        try {
			body = contentDetails.getString("body");
		} catch (JSONException e) {
		}
		String categories = "";
        try {
			categories = contentDetails.getString("categories");
		} catch (JSONException e) {
		}
        String date = "";
        try {
			// Seconds are dropped for display, so a value ending "14:30:45" is shown ending
			// "14:30". If the value is missing or unparsable, the date slot is left empty.
			String pubDate = contentDetails.getString("pubDate");
			// The server writes English names and the hour from 00 to 23.
			SimpleDateFormat pf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
			SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
			try {
				Date dateTT= pf.parse(pubDate);
				date = df.format(dateTT);
			} catch (ParseException e) {
				date = "";
			}
		} catch (JSONException e) {
			date = "";
		}
		InputStream is;
		String htmlBody = null;
		// The whole template asset is read into one buffer and decoded as UTF-8.
		try {
			is = getAssets().open("blogtemplate.html");
		
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();			
			htmlBody = new String(buffer, "UTF-8");
		} catch (IOException e) {
			Log.i("IoError","Error");
		}
        if (null != htmlBody)
        {
        	// String.replace substitutes every occurrence of a placeholder. The body goes in last,
        	// so placeholder text inside the post body is left as it is.
        	htmlBody = htmlBody.replace("<!-- VARIABLE_TITLE -->", contentTitle);
        	htmlBody = htmlBody.replace("<!-- VARIABLE_AUTHOR -->", author);
        	htmlBody = htmlBody.replace("<!-- VARIABLE_DATE -->", date);
        	// A non-empty value gets a prefix, so "Food" is shown as "On Food".
        	if( categories.equals(null) || categories.equals("")){
        		htmlBody = htmlBody.replace("<!-- VARIABLE_CATEGORIES -->", "");
        	}
        	else{
        		htmlBody = htmlBody.replace("<!-- VARIABLE_CATEGORIES -->", "On "+categories );
        	}
        	htmlBody = htmlBody.replace("<!-- VARIABLE_BODY -->", body);
        	
            // Percent-encode characters that have a special meaning in the data passed to loadData
            StringBuilder buf = new StringBuilder(htmlBody.length());
            for (char c : htmlBody.toCharArray()) {
                switch (c) {
                    case '#' :
                        // For example, "50% off?" becomes "50%25 off%3f".
                        buf.append("%23");
                        break;
                    case '%' :
                        buf.append("%25");
                        break;
                    case '\'' :
                        buf.append("%27");
                        break;
                    case '?' :
                        buf.append("%3f");
                        break;
                    default :
                        buf.append(c);
                        break;
                }
            }
            mWebView.loadData(buf.toString(), "text/html", "UTF-8");
	     }
	     else
	     {
	    	// When the template cannot be read, the title becomes null, and that null is what the
	    	// share action passes on.
	    	body=null;    	
	    	contentTitle = null;
        	mWebView.loadData("404", "text/html", "UTF-8");
	     }
    }
    
    /**
     * The fetch happens from onCreate before the page is built. The id is sent as "cid=<id>", and
     * the value returned by Utils.logErrorCode is what becomes the record.
     */
    private JSONObject getContentDetails(String contentId)
    {
    	
        jsonHandler = new JsonHandler();
        String params="cid=".concat(contentId);
        String serverUrl = Utils.getServerUrl("getBlogdetail",params);
        return Utils.logErrorCode(jsonHandler.getHttpJson(serverUrl));
    }
    
    /**
     * Function to add search functionality on header title
     */
    public void setTitleSearchHandler()
    {
    	ImageView seachIcon = (ImageView) findViewById(R.id.headerSearch);
        // The check lets layouts without the header search icon still work.
        if (null != seachIcon) {
        	seachIcon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					onSearchRequested();
				}   		
        	});
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
		if(!Utils.isApplicationBlocked())
		{ // If application is blocked for use then do not show search, comments, settings and shareme
			menu.add(0, 115, 0, R.string.global_search).setIcon(R.drawable.ic_menu_search);		
			menu.add(0, LISTCOMMENT, 0, R.string.list_comments).setIcon(R.drawable.ic_menu_list_comment);
			menu.add(0, SHARE_ME, 0, R.string.share).setIcon(R.drawable.ic_menu_share);
			
			menu.add(0, SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean result = false;
		switch (item.getItemId()) {
		
		case 115: 
                    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
                    this.onSearchRequested();
                    result = true;
                    break;
		case LISTCOMMENT:
             // The comments screen takes its input from static fields instead of intent extras.
             // The loaded count is reset to 0, and the title falls back to "" for any failure.
             CommentsListing.currentLoadedRecordsCount = 0;
             CommentsListing.contentId = contentId;
             try
             {
            	 CommentsListing.contentTitle = contentDetails.getString("title");
             }
             catch(Throwable e)
             {
            	 CommentsListing.contentTitle = "";
             }
             // This dialog stays up until onPause, which runs once CommentsListing covers this
             // screen.
             myProgressDialog = ProgressDialog.show(BlogDetail.this, "Please wait...", "Loading...", true);
			 startActivity(new Intent().setClass(this,CommentsListing.class));
			 result = true;
			 break;
		case HOME:
			// CLEAR_TOP with SINGLE_TOP returns to the existing Mumbaikar instance and closes the
			// screens above it, instead of stacking a new copy.
			startActivity(new Intent().setClass(this,Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
			result = true;
			break;
		case SETTINGS:
			startActivity(new Intent().setClass(this,AppSettings.class));
			result = true;
			break;
		case SHARE_ME:
			String linkUrl;
			try
			{
				// A missing link is shared as "". The title is the one that loadViewData set.
				linkUrl = contentDetails.getString("linkUrl");
			}
			catch(JSONException e)
			{
				linkUrl = "";
			}
			Utils.actionShare(this,contentTitle,linkUrl);
			result = true;
			break;	
            default:
                result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
    protected void onPause() 
    {
        if (null != myProgressDialog)
            myProgressDialog.dismiss();
        super.onPause();
    }
	
	protected void setTitleAndContentView()
	{
		//use a custom title bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// setContentView must come after requestWindowFeature and before setFeatureInt.
		// setTitleSearchHandler runs last so the header icon can be found.
		setContentView(R.layout.web_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_blogs);
		setTitleSearchHandler();
	}

}
