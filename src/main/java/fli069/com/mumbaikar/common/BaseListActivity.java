/*
 * Base class for list screens. It holds paging counters, a category id read from the launching
 * intent, and a connectivity status icon. loadUrlData fetches a JSON page, appends its "list"
 * entries to the caller's array and records the server's "totalRecords" count.
 */
package fli069.com.mumbaikar.common;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import fli069.com.mumbaikar.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import url.handlers.JsonHandler;

import utils.Utils;

public class BaseListActivity extends ListActivity {
	protected static final int SETTINGS = Menu.FIRST + 1;
	protected static final int HOME = Menu.FIRST + 0;

	/**
	 * Static, so the last connectivity result is shared by every list screen.
	 */
	protected static int internetAvilable = 0;
	protected ProgressDialog myProgressDialog;
	protected int totalRecordsCount = 0;
	protected int loadmoreAdded = 0;
	protected int currentlyVisibleChilds = 0;
	protected int setFocusLocation = 0;
	protected int catId = 0;
	private JsonHandler jsonHandler = new JsonHandler();

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only totalRecordsCount is written into the saved state here.
		savedInstanceState.putInt("totalRecordsCount", totalRecordsCount);
		super.onSaveInstanceState(savedInstanceState);
	}		
	
	
    protected void setCategorySettings() {
		try {
			// Any failure, such as an intent without extras, leaves catId at 0.
			catId = this.getIntent().getExtras().getInt("p");
		} catch (Throwable e) {
			catId = 0;
		}
	}

	protected void checkInternetConnectivity() {
		if (Utils.checkInternetConnectivity(this)){
			internetAvilable = 1;
		} else {
			internetAvilable = 0;
		}
		if (internetAvilable == 1) {
			Utils.setViewElementsFromStatus(this, 
				((ImageView) findViewById(R.id.statusImage)), 1 );
		} else {
			Utils.setViewElementsFromStatus(this, 
				((ImageView) findViewById(R.id.statusImage)), 2);
		}
	}

	protected void setTitleAndContentView(int catId) {
		// A negative catId skips the custom title but uses the same listing layout.
		if (catId >= 0) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.listing);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			setTitleSearchHandler();
		} else {
			setContentView(R.layout.listing);
		}
	}

	protected JSONArray loadUrlData(String url, JSONArray recordListing) {
		JSONObject jsonResponce = Utils.logErrorCode(jsonHandler.getHttpJson(url));
		JSONArray JsonArrayrecordListing = new JSONArray();
		
		try {
			// "list" is read before "totalRecords", so when "list" is missing the count keeps its
			// previous value and the loop below runs over an empty array.
			JsonArrayrecordListing = jsonResponce.getJSONArray("list");
			totalRecordsCount =  jsonResponce.getInt("totalRecords");
		} catch (JSONException e) {
			Log.e("Error: ", "Error while creating Json array");
		}

		for (int i = 0; i < JsonArrayrecordListing.length(); i++) {
			try {
				// Appends to the caller's array in place and returns that same array, so
				// successive pages accumulate in it.
				recordListing.put(JsonArrayrecordListing.getJSONObject(i));
			} catch (JSONException e) {
				Log.e("Error: ", "Error while creating Json array");
			}
		}

		return recordListing;
	}

	// Title related event handlers starts
	protected void setTitleSearchHandler() {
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

}
