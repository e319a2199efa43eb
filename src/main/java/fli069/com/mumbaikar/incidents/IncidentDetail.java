/*
 * Shows one incident fetched from the getIncidentDetail endpoint and links it to its full text,
 * its map location and its comments. onCreate fetches the record into the static contentDetails
 * unless this is a recreation with a record already held, and then loadViewData fills each view.
 * Every field is read on its own, so a missing key only blanks or hides its own view. The click
 * handlers pass the record or its id to DetailWebView, MapDetail and CommentsListing through their
 * static fields before starting them. The progress dialogs those handlers open are dismissed in
 * onPause.
 */
package fli069.com.mumbaikar.incidents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.AppSettings;
import fli069.com.mumbaikar.common.CommentsListing;
import fli069.com.mumbaikar.common.DetailWebView;
import fli069.com.mumbaikar.common.MapDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import url.handlers.JsonHandler;

import utils.ImageLoader;
import utils.Utils;

/**
 * Shows one incident loaded by content id. The record is static, so an activity recreated in the
 * same process shows it again without a new fetch.
 */
public class IncidentDetail extends Activity {
	
	/**
	 * Set on every onCreate and used by the click handlers and the image loader as their context.
	 */
	public static Context thisContext = null;
	private static final int HOME = Menu.FIRST;
	private static final int SETTINGS = Menu.FIRST+1;
	private static final int SHARE_ME = Menu.FIRST+7;
	private JsonHandler jsonHandler;
	
	protected ProgressDialog myProgressDialog;
	/**
	 * Shared by all instances. An onCreate without saved state always replaces it, so a new launch
	 * never shows the previous incident.
	 */
	private static JSONObject contentDetails;
	private static String contentId;
	/**
	 * Set by IncidentListing before it starts this activity.
	 */
	protected static int categoryId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = this;
		
		setTitleAndContentView();
		
		if(Utils.isApplicationBlocked()){
			Utils.buildAlertMessageTestModeExpired(this);
		}else{
			if (savedInstanceState == null || contentDetails == null) {
				// Reads the "cId" extra that IncidentListing puts on the intent.
				contentId = getIntent().getExtras().getString("cId");
				contentDetails = getContentDetails(contentId);
			}
			loadViewData();
		}
	}
	
	private void loadViewData(){
		TextView rowTitleView = (TextView) findViewById(R.id.txtTitleRow);
		// The heading depends on categoryId, so a detail screen opened without IncidentListing
		// setting it uses the default 0.
		rowTitleView.setText(Utils.getHeadingLabel(thisContext, categoryId, "Incidents"));
		
		String url = null;
		try {
			url=contentDetails.getString("thumbUrl");
		} catch (JSONException e) {
		}
		ImageView imageView = (ImageView) findViewById(R.id.thumbImage);
		if (imageView != null){
			// A missing key and an empty thumbUrl both hide the image and its background frame.
			if (url != null && !url.equals("")){
				int thumbSize = Utils.getThumbSize(128);
				// Both size arguments are the same value, so the image is requested as a square.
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
			// Read more is offered only when there is a body; DetailWebView receives the whole
			// record, not just the body.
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
		
		TextView summaryView = (TextView) findViewById(R.id.summary);
		if (summaryView != null){
			try {
				summaryView.setText(contentDetails.getString("summary"));
			} catch (JSONException e) {
				summaryView.setText("");
			}
		}
		
		TextView incidentDateTimeView = (TextView) findViewById(R.id.incidentDateTime);
		if (incidentDateTimeView != null){
			try {
				// Converts the server's format, with day name and 24-hour time, into a month-first
				// 12-hour form with AM/PM.
				incidentDateTimeView.setText(Utils.getFormatedDate(contentDetails.getString("incidentDateTime"),"EEE, dd MMM yyyy HH:mm:ss","MMM dd, yyyy hh:mm a"));
			} catch (JSONException e) {
				incidentDateTimeView.setText("");
			}
		}
		
		// A coordinate of exactly 0.0 on either axis counts as no location.
		double latitude = 0;
		double longitude = 0;
		try {
			// If latitude is missing, the catch skips longitude too, leaving both at 0 and hiding
			// the map button.
			latitude = contentDetails.getDouble("latitude");
			longitude = contentDetails.getDouble("longitude");
		} catch (JSONException e) {
		}
		TextView showOnMapView = (TextView) findViewById(R.id.btn_showOnMap);
		if (showOnMapView != null){
			if (latitude != 0.0 && longitude != 0.0){
				showOnMapView.setVisibility(View.VISIBLE);
				showOnMapView.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View view) {
						myProgressDialog = ProgressDialog.show(thisContext, "Opening map view", "Please wait...", true);
						Intent i = new Intent(thisContext, MapDetail.class);
						// MapDetail reads the record and the type from its statics, so both are
						// set before startActivity.
						MapDetail.record = contentDetails;
						MapDetail.type = "i";
						startActivity(i);
					}
				});
			}else{
				showOnMapView.setVisibility(View.GONE);
			}
		}
		
		TextView commentCountView = (TextView) findViewById(R.id.btn_commentCount);
		if (commentCountView != null){
			try {
				// A missing commentCount throws before the button is made visible or clickable,
				// and the catch leaves it with empty text.
				commentCountView.setText(Utils.getFormatedCountMessage(contentDetails.getInt("commentCount"), getResources().getString(R.string.post_comment), " Comment", " Comments"));
				commentCountView.setVisibility(View.VISIBLE);
				commentCountView.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View view) {
						myProgressDialog = ProgressDialog.show(thisContext, "Opening view", "Please wait...", true);
						Intent i = new Intent(thisContext,CommentsListing.class);
						// Resets CommentsListing's static paging state so it loads this content's
						// comments from offset 0.
						CommentsListing.currentLoadedRecordsCount = 0;
						CommentsListing.commentsList = new JSONArray();
						CommentsListing.contentId = contentId;
						try {
							// A missing title gives CommentsListing an empty contentTitle instead
							// of stopping the launch.
							CommentsListing.contentTitle = contentDetails.getString("title");
						} catch (JSONException e) {
							CommentsListing.contentTitle = "";
						}
						startActivity(i);
					}
				});
			} catch (JSONException e) {
				commentCountView.setText("");
			}
		}
	}
	
	/**
	 * Requests the getIncidentDetail endpoint with "cid=<id>".
	 */
	private JSONObject getContentDetails(String contentId){
		jsonHandler = new JsonHandler();
		String params = "cid="+contentId;
		// Always sends a new request; the result is whatever Utils.logErrorCode returns for
		// JsonHandler's object.
		return Utils.logErrorCode(jsonHandler.getHttpJson(Utils.getServerUrl("getIncidentDetail", params)));
	}
	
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
		
		if(!Utils.isApplicationBlocked()){
			menu.add(0, 115, 0, R.string.global_search).setIcon(R.drawable.ic_menu_search);
			menu.add(0, SHARE_ME, 0, R.string.share).setIcon(R.drawable.ic_menu_share);
			menu.add(0, SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case HOME:
				startActivity(new Intent().setClass(this, Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
				return true;
			case SHARE_ME:
				// Both share fields default to empty strings when the record lacks them.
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
				setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
				onSearchRequested();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		// Dismisses a map or comments progress dialog once the next activity covers this one.
		if(myProgressDialog != null){
			myProgressDialog.dismiss();
		}
		super.onPause();
	}
	
	protected void setTitleAndContentView(){
		// requestWindowFeature must come before setContentView, and the custom title layout is
		// applied after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.details_incident);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_incidents);
		setTitleSearchHandler();
	}
}
