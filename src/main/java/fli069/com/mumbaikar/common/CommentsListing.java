/*
 * Shows the comments of one content item as a list, headed by a row that names the item and offers
 * a button to post a comment. The caller sets the static contentId and contentTitle before
 * starting it; onCreate fetches the comments through JsonHandler into the static commentsList, and
 * loadListData binds them to a CustomListAdapter. Posting first checks the login name and password
 * saved in shared preferences, asks for them in a dialog when either is empty, and then opens
 * CommentPost with request code 21. When CommentPost returns result 1, onActivityResult clears the
 * list and fetches it again, and tapping a row hands that record to DetailWebView through its
 * static dataObject.
 */
package fli069.com.mumbaikar.common;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import url.handlers.JsonHandler;

import utils.CustomListAdapter;
import utils.Utils;

public class CommentsListing extends ListActivity{
	private JsonHandler jsonHandler = new JsonHandler();
	//Create a static JSONArray object to maintain persistence of the object across the class
	public static JSONArray commentsList = new JSONArray();
	
	//Defining static variables for storing count of visible child elements and also preference reference
	private static int currentlyVisibleChilds = 0;
	/**
	 * Number of records held in commentsList after the last fetch; loadCommentListing goes to the
	 * server only when the requested offset equals it, and onActivityResult resets it to 0 to
	 * force a fresh list.
	 */
	public static int currentLoadedRecordsCount = 0;
	/**
	 * Set by the caller before the activity starts; it is sent as the cid request parameter and
	 * passed on to CommentPost.
	 */
	public static String contentId = null;
	/**
	 * Shown in the header row and copied into each opened record as contentTitle, which
	 * DetailWebView falls back to when the record has no title.
	 */
	public static String contentTitle = null;
	/**
	 * Points at the live activity so that the inner dialog views and listeners can build dialogs
	 * and intents; it is reassigned on every onCreate.
	 */
	public static Context thisContext = null;
	
	//Alert dialog box and click listeners
	private static AlertDialog alertDialog;
	
	//Create a static view for footer to access through functions
	public static View footerView;
	
	//Shared preferences reference
	public static SharedPreferences settings;
	public static final String PREFS_NAME = "MumbaikarPrefs";
	/**
	 * Shown by loadPostComment while CommentPost opens, and dismissed in onPause once that screen
	 * covers this one.
	 */
	protected ProgressDialog myProgressDialog;
	
	//Values from shared preferences
	private String email = "";
	/**
	 * Copies of the saved credentials, reread from preferences on each loadPostComment and updated
	 * after a successful login in the dialog.
	 */
	private String password = "";
	
	/** Menu IDs. */
    private static final int HOME = Menu.FIRST;
    private static final int SETTINGS = Menu.FIRST + 1;
    private static final int POSTCOMMENT = Menu.FIRST + 2;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisContext = this;
        // The custom title has to be requested before setContentView, and setTitleAndContentView
        // does both in that order, so it runs before anything else touches the layout.
        setTitleAndContentView();
 
        // A blocked application only shows the expiry alert; no preferences are read and nothing
        // is fetched.
        if(Utils.isApplicationBlocked())
        	Utils.buildAlertMessageTestModeExpired(this);
        else {
        	settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        	// Without connectivity the status image gets status 2 and loadCommentListing is never
        	// called, so the list stays empty and has no header button.
        	if(Utils.checkInternetConnectivity(this)) {
        		Utils.setViewElementsFromStatus(this, (ImageView) findViewById(R.id.statusImage), 1);
        		
        		email = settings.getString("loginName", "");
        		password = settings.getString("password", "");
        		
        		// On a first visit offset 0 equals currentLoadedRecordsCount, so this fetches from
        		// the server; if the static count is still non-zero from an earlier screen, only
        		// the records already in memory are shown.
        		loadCommentListing(0);
        	}
        	else
        		Utils.setViewElementsFromStatus(this, (ImageView) findViewById(R.id.statusImage), 2);
        }
    }
    
    //Function to load request comment content list
    public void loadCommentListing(int offset) {
    	// Fetching happens only when offset matches the count already loaded; the request carries
    	// just the content id, so the offset decides whether to go to the server, not which
    	// records come back.
    	try {
    		// If offset equals the number of loaded records, fetch the comments from the server
	    	if(offset == currentLoadedRecordsCount) {
	    		if(currentLoadedRecordsCount == 0) //A new content's comments start a new list
	    			commentsList = new JSONArray();
	    		String params = "cid="+contentId;
	    		
	    		JSONObject rspObj = jsonHandler.getHttpJson(Utils.getServerUrl("getContentComments", params));
	    		
	    		// The object built from the response must hold a list array, otherwise
	    		// getJSONArray throws and the outer catch logs the error without touching the
	    		// shown list.
	    		JSONObject contentCommentList = Utils.logErrorCode(rspObj);
				JSONArray JsonArrayCommentList = contentCommentList.getJSONArray("list");
				
				for(int i=0;i<JsonArrayCommentList.length();i++) {
    				try{
    					// A row that is not a JSON object is logged and skipped, so the remaining
    					// rows still load.
    					commentsList.put(JsonArrayCommentList.getJSONObject(i));
    				} catch (JSONException e) {
    				   Log.e("Error: ", "Error while creating Json array");
    				}
    			}
				
				// loadListData runs before the count is updated, so inside it
				// currentLoadedRecordsCount still holds the previous total: on a first fetch of 10
				// comments it sees 0, and the count becomes 10 afterwards.
				loadListData();
				currentLoadedRecordsCount = commentsList.length();
	    	}
	    	else { //Just fill on memory objects to the list
	    		// An offset that differs from the loaded count rebinds the list from commentsList
	    		// without any request.
	    		loadListData();
	    	}
    	} catch (JSONException e) {
		   Log.e("Json: ", "There was a Json parsing based error", e);
		}
    }
    
    //Function to load the list values
    private void loadListData()
    {
    	//define lists array for binding with custom adapter
		List<String> list = new ArrayList<String>();
		// The row labels are each comment's author; a record without an author is logged and left
		// out of the labels, while the adapter still receives the full commentsList.
		if(commentsList.length() > 0) {
			for(int i=0;i<commentsList.length();i++) {
				try{
					list.add((commentsList.getJSONObject(i)).getString("author"));
				} catch (JSONException e) {
					Log.e("Error: ", "Error while creating List array");
				}
			}
			
			//Store the current record count, used to restore the list position
    		int setFocusLocation = currentLoadedRecordsCount;
			
    		// loadListData runs again on every reload, so the header count check keeps
    		// addHeaderView from stacking a second button on the same ListView.
    		ListView lv = getListView();
    		//Add the header "Add Comment" button
    		if(lv.getHeaderViewsCount() <= 0)
    			lv.addHeaderView(new addCommentButton(this));
    		// A new adapter is built on each call, pairing the author labels with the full JSON
    		// records for the row_with_image_comments layout.
    		this.setListAdapter(new CustomListAdapter(this, R.layout.row_with_image_comments, list, commentsList));
    		
    		if((currentlyVisibleChilds != 0) && (currentlyVisibleChilds > (currentlyVisibleChilds - 1))) {
    			// To set setSelectionFromTop, we need to offset the Header we added as well
    			lv.setSelectionFromTop(setFocusLocation - currentlyVisibleChilds + 2, 0);
    		}
    		
    		lv.setTextFilterEnabled(true);
		}
		else { //Even if no items loaded from server, add the add comment button
			ListView lv = getListView();
    		if(lv.getHeaderViewsCount() <= 0)
    			lv.addHeaderView(new addCommentButton(this));
			// With no comments, a plain ArrayAdapter over the empty label list leaves the header
			// button as the only row.
			this.setListAdapter(new ArrayAdapter<String>(this, R.layout.listing, list));
		}
    }
    
  //Override the on list item click
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    // Get the item that was clicked and perform event
		super.onListItemClick(l, v, position, id);
		
		try{
			// Position 0 is the header button, so list row n is record n-1 of commentsList;
			// tapping the header asks for index -1, which throws and is ignored.
			JSONObject currentRecord = commentsList.getJSONObject(position - 1);
			Intent i = new Intent(thisContext, DetailWebView.class);
			//Replace the content field with body to match with Android's template
			currentRecord.put("body", currentRecord.getString("content"));
			//Add the content title from this record's title so that android view will correctly display it
			currentRecord.put("contentTitle", contentTitle);
			// DetailWebView reads its data only from this static field, so it has to be assigned
			// before startActivity.
			DetailWebView.dataObject = currentRecord;
			startActivity(i);
		} catch (JSONException e) {
			//Allow just a empty catch block for exception
		}
	}
	
	//Class to extend the basic view and add personalized objects
	public class addCommentButton extends LinearLayout {
		
		/**
		 * Inflates btn_add_comment into this layout, shows contentTitle as it stands when the
		 * header is built, and sends the button to loadPostComment, the same path as the menu
		 * item.
		 */
		public addCommentButton(Context context) {
			super(context);
			
			View headerView;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService
             (Context.LAYOUT_INFLATER_SERVICE);
		    headerView = inflater.inflate(R.layout.btn_add_comment, this);
		    headerView.setBackgroundColor(0x48484848);
		    
		    Button postCommentBtnView = ((Button) headerView.findViewById(R.id.postComment));
		    TextView contentTitleView = ((TextView) headerView.findViewById(R.id.contentTitle));
		    contentTitleView.setText(contentTitle);
		    
		    postCommentBtnView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
			    {
			    	loadPostComment();
			    }
			});
		}
		
	}
	
	/**
	 * requestWindowFeature must come before setContentView and setFeatureInt after it for the
	 * custom title layout to apply; the search icon exists only once that title layout is in
	 * place.
	 */
	public void setTitleAndContentView() {
		//Update the title's custom view
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.listing);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		setTitleSearchHandler();
	}
	
	public void setTitleSearchHandler() {
		// The icon is looked up in the title layout and may be absent, hence the null check.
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
        	menu.add(0, POSTCOMMENT, 0, R.string.post_comment)
            .setIcon(R.drawable.ic_menu_post_comment);
        	menu.add(0, SETTINGS, 0, R.string.settings)
               .setIcon(R.drawable.ic_menu_settings);
            
        }

        return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case HOME:
	        	// CLEAR_TOP together with SINGLE_TOP returns to an existing home activity and
	        	// closes the screens above it, instead of stacking a new copy.
	        	startActivity(new Intent()
	                 .setClass(this, Mumbaikar.class)
	                 .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                         Intent.FLAG_ACTIVITY_SINGLE_TOP));
	            return true;
	        case SETTINGS:
	        	startActivity(new Intent()
	                 .setClass(this, AppSettings.class));
	        
	            return true;
	        case POSTCOMMENT:
		        	loadPostComment();
		            return true;
	        }
	
	        return super.onOptionsItemSelected(item);
	}
	
	//Function to decide between post comment based on status of login form frm preferences
	public void loadPostComment() {
		// Credentials are reread on every call, so a login saved through the dialog is picked up
		// on the next tap.
		email = settings.getString("loginName", "");
		password = settings.getString("password", "");
		
		if("".equals(email) || "".equals(password)) {
			//Load the login or account setting window
			loadAccountPopupDialog();
		}
		else {
			Intent i = new Intent()
            .setClass(this, CommentPost.class);
			// CommentPost reads its target content from this static field, so it is set before the
			// activity starts.
			CommentPost.contentId = contentId;
			myProgressDialog = ProgressDialog.show(this, "Please wait...", "Loading...", true);
			// Request code 21 is the one onActivityResult checks before reloading the list after a
			// post.
			startActivityForResult(i, 21);
		}
	}
	
	// Function to load the login details or save account settings dialog
	public boolean loadAccountPopupDialog() {
		// The dialog is kept in the static alertDialog so that the save and close handlers inside
		// the dialog view can cancel it.
		AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
    	builder.setTitle("Login details");
    	View popupView = new setAccountDetailsDialogView(thisContext);
    	builder.setView(popupView);
    	alertDialog = builder.create();
    	alertDialog.show();
    	return true;
	}
	
	// Set of view for the "Set Account Login Settings" dialog view
	public class setAccountDetailsDialogView extends RelativeLayout {
		/**
		 * Inflates the login layout into this view and fills both fields from the saved
		 * preferences.
		 */
		public setAccountDetailsDialogView(Context context) {
			super(context);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final String loginName = settings.getString("loginName", "");
			final String passwd = settings.getString("password", "");
			View accountLoginView = inflater.inflate(R.layout.dlg_account_login_settings, this);
			final EditText loginNameView = (EditText)accountLoginView.findViewById(R.id.loginName);
			final EditText passwordView = (EditText)accountLoginView.findViewById(R.id.password);
			final TextView errorMessageView = (TextView)accountLoginView.findViewById(R.id.errorMessage);
			final View accountLoginDialogView = accountLoginView.findViewById(R.id.accountLoginDialog);
			 
			
			//Load the values to the textboxes
			loginNameView.setText(loginName);
			passwordView.setText(passwd);
			 
			//Click handler for the final save and close
			final TextView saveAndCloseView = (TextView)accountLoginView.findViewById(R.id.dlgSaveAndClose);
			saveAndCloseView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
	            {
					//Update the current preference class with updated values
	            	final ProgressDialog thisProgressBar = ProgressDialog.show(thisContext, "Please wait...", "Authenticating credentials", false);
	            	
	            	final String loginName = loginNameView.getText().toString();
	            	final String passwd = passwordView.getText().toString();
	            	
	            	//Login form check
	            	if(loginName != null && !"".equals(loginName) && passwd != null && !"".equals(passwd)) {
	            		// The account check runs on a new thread so the click handler returns at
	            		// once; the error display for a failed check is posted back through
	            		// runOnUiThread.
	            		new Thread() {
	            			public void run() {
					            	try {
					            		// On success the values are written to preferences and to
					            		// the activity fields, both dialogs close, and CommentPost
					            		// opens with request code 21, as in loadPostComment.
					            		boolean authenticationStatus = Utils.checkAccountInfo(loginName, passwd);
										if(authenticationStatus) {
											SharedPreferences.Editor editor = settings.edit();
							    	        editor.putString("loginName", loginName);
							    	        editor.putString("password", passwd);
							    	        
							    	        //Set the updated values to the global objects
							    	        email = loginName;
							    	        password = passwd;
							    	        
							    	        // Commit the edits!
							    	        editor.commit();
							    	        
							    	        thisProgressBar.dismiss();
							    	        alertDialog.cancel();
							    	        
							    	        Intent i = new Intent()
					                        .setClass(thisContext, CommentPost.class);
											CommentPost.contentId = contentId;
											// Qualified: in this View a bare call takes View's own startActivityForResult,
											// whose result never reaches onActivityResult below.
											CommentsListing.this.startActivityForResult(i, 21);
										}
										else {
											thisProgressBar.dismiss();
											
											//display the error message and invalidate the dialog box, on the UI thread that owns them
											runOnUiThread(new Runnable() {
												public void run() {
													errorMessageView.setVisibility(TextView.VISIBLE);
													accountLoginDialogView.invalidate();
												}
											});
										}
									} catch(Exception e) {
										
									}
	            			}
	            		}.start();
	            	}
	            	else { //Empty name or password: nothing to check, show the error
	            		thisProgressBar.dismiss();
	            		errorMessageView.setVisibility(TextView.VISIBLE);
	            	}
	            }
			});
			 
			//Click handler for close
			final TextView closeView = (TextView)accountLoginView.findViewById(R.id.dlgClose);
			closeView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
	            {
					// Closing discards whatever was typed; the saved preferences stay unchanged.
					alertDialog.cancel();
	            }
			});
		}
	}
	
	@Override
	protected void onPause() {
	    // CommentPost coming to the front pauses this activity, so the dialog shown by
	    // loadPostComment is dismissed here rather than left attached to a window going to the
	    // background.
	    if (myProgressDialog != null) {
	        myProgressDialog.dismiss();
	    }
	    super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 21 with result 1 triggers a reload; any other result leaves the list as it
		// was.
		if(requestCode == 21) {
			if(resultCode == 1) {
				ImageView statusImageView = (ImageView) findViewById(R.id.statusImage);
				
				//Update the status and remove the image
				statusImageView.setVisibility(View.GONE);
				
				//Display the entire list again
				currentLoadedRecordsCount = 0;
				commentsList = new JSONArray();
				loadCommentListing(0);
			}
		}
	}
	
}
