/*
 * Lists blog titles page by page. loadListingWithImages fetches a page from the content-list
 * service at a given offset and merges it through loadUrlData, and loadListData rebuilds the
 * adapter from the whole cached array. The array and its loaded count are static, so a recreated
 * screen shows what was already loaded instead of fetching again, while a count of zero starts
 * over. A load-more footer, shown only when more than 20 records exist, requests the next offset
 * and keeps the scroll position near the old end. Tapping a row opens BlogDetail with that
 * record's contentId.
 */
package fli069.com.mumbaikar.blogs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.AppSettings;
import fli069.com.mumbaikar.common.BaseListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomListAdapter;
import utils.Utils;

public class BlogListing extends BaseListActivity
{
    private static JSONArray recordListing = new JSONArray();
    public static int currentLoadedRecordsCount = 0;
    private View loadMoreFooter;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitleAndContentView(-1);
        if(Utils.isApplicationBlocked())
		{
			Utils.buildAlertMessageTestModeExpired(this);
		}
		else
		{
			if(null !=savedInstanceState)
		    {
		    	// This restores the value saved under "totalRecordsCount", which loadListData
		    	// compares against to decide whether the footer is shown.
		    	totalRecordsCount = savedInstanceState.getInt("totalRecordsCount");
		    }
			loadViewData();
		}
    }
    
    private void loadViewData()
    {
    	if(0 == currentLoadedRecordsCount)
    	{ //Reset record listing
    		recordListing = new JSONArray();
    	}
		checkInternetConnectivity();
		if(1 == internetAvilable)
		{
			// With records already cached, offset 0 does not match the count, so nothing is
			// fetched. For example, with 40 cached records the call only redisplays the list.
			loadListingWithImages(0);
		}
    }
    
    public void loadListingWithImages(int offset)
    { //Load listing first time or with load more
    	// A fetch happens only when the requested offset equals the number already loaded. A
    	// repeated request for an old offset just redraws the list.
    	if (offset == currentLoadedRecordsCount) 
    	{
    		// For example, with 20 loaded the request is "type=b&offset=20". Afterwards the count
    		// becomes the length of the merged array.
    		String params="type=b&offset="+String.valueOf(currentLoadedRecordsCount);
    		recordListing = loadUrlData(Utils.getServerUrl("getContentList",params),recordListing);
    		currentLoadedRecordsCount = recordListing.length();
    		loadListData();
    	} 
    	else 
    	{    		
    		loadListData();
    	}
    }
    
    private void loadListData()
    {
    	List<String> list = new ArrayList<String>();    	
    	if(recordListing.length() > 0 )
    	{    
    		for(int i=0;i< recordListing.length();i++)
            {
	    		try {
	    			// A record without a title is logged and left out of the title list, while the
	    			// full array still goes to the adapter.
	    			list.add(recordListing.getJSONObject(i).getString("title"));
	    		}
	    		catch (JSONException e) {
	             Log.e("Error: ","Error while creating List array"); 
	    		}
            }
	    	ListView lv = getListView();
			
	    	
	    	// For example, with 45 records in total, the footer is added while 20 or 40 are loaded
	    	// and is removed once all 45 are loaded.
	    	if(totalRecordsCount > 20 )
	    	{
	    		if (currentLoadedRecordsCount < totalRecordsCount
	    				&& lv.getFooterViewsCount() == 0) 
	    		{
	    			View footerView = getLayoutInflater()
							.inflate(R.layout.load_more, null);
					lv.addFooterView(footerView);
					loadMoreFooter = footerView;
					addMoreListner();
					loadmoreAdded = 1;
				} 
	    		else if (currentLoadedRecordsCount >= totalRecordsCount
						&& loadmoreAdded == 1) 
	    		{
					lv.removeFooterView(loadMoreFooter);
				}
	    	}
	    	setListAdapter(new CustomListAdapter(this,R.layout.row_with_image,list,recordListing));
			// The scroll target is the first new index minus the rows that were visible, plus 2.
			// With 20 loaded and 8 rows visible, row 14 goes to the top, so the end of the earlier
			// page stays in view.
			if (0 != currentlyVisibleChilds && currentlyVisibleChilds > currentlyVisibleChilds-1) 
			{
			 lv.setSelectionFromTop(setFocusLocation-currentlyVisibleChilds+2,0);
			}
			setFocusLocation = 0; //Clear it now
			lv.setTextFilterEnabled(true);
    	}
    	else
    	{
    		Utils.setViewElementsFromStatus(this,(ImageView)findViewById(R.id.statusImage), 3);
    	}
    }
    
private void addMoreListner()
    {
    	// The button is inside the footer that was just added to the list, so findViewById can
    	// only find it after addFooterView.
    	Button ok = (Button) findViewById(R.id.loadMoreButton);
    	ok.setOnClickListener(new View.OnClickListener(){
    	    @Override
    		public void onClick(View view) {
    	    	currentlyVisibleChilds=getListView().getChildCount(); //save child count
    			setFocusLocation = currentLoadedRecordsCount; //focus next element after earlier data
    			loadListingWithImages(currentLoadedRecordsCount);
    		}   		
    	});
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);        
        try
        {
        	// The row position is used directly as an index into recordListing. The id is sent
        	// under "cId", the extra BlogDetail reads, and JSON errors leave the tap with no
        	// effect.
        	JSONObject currentRecord = recordListing.getJSONObject(position);
            Log.i("Record:", currentRecord.toString()); 
            String contentId = currentRecord.getString("contentId");                        
            Intent i = new Intent(this, BlogDetail.class);
            i.putExtra("cId",contentId);
            myProgressDialog = ProgressDialog.show(BlogListing.this, "Please wait...", "Loading...", true);            
            startActivityForResult(i,5);
        }
        catch(JSONException e){}
    }
    
    @Override
    protected void onPause() 
    {
        if (null != myProgressDialog)
        {
            // This closes the dialog that onListItemClick showed, once the detail screen covers
            // this one.
            myProgressDialog.dismiss();
        }
        super.onPause();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		int groupId = 0;
		int order = 0;
		menu.add(groupId, HOME, order, R.string.home).setIcon(R.drawable.ic_menu_home);
		// Home is always offered. Search and Settings use the same ids and handling as in
		// BlogDetail.
		if(!Utils.isApplicationBlocked())
		{ // If application is blocked for use then do not show search and settings
			menu.add(groupId, 115,order, R.string.global_search).setIcon(R.drawable.ic_menu_search);
			
			menu.add(groupId, SETTINGS, order, R.string.settings).setIcon(R.drawable.ic_menu_settings);
		}	
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean result = false;
		switch (item.getItemId()) {		
		case HOME:
			startActivity(new Intent().setClass(this,Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
			result = true;
			break;
		case 115: 
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
            this.onSearchRequested();
            result = true;
            break;		
		case SETTINGS:
			startActivity(new Intent().setClass(this,AppSettings.class));
			result = true;
			break;
		default:
                result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
