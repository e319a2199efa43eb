/*
 * Lists event titles for one category, fetched from the server in pages, and opens EventDetail for
 * a tapped row. The records and the count of loaded ones are static, so they survive recreation
 * within the process, and a list is fetched afresh only while that count is 0.
 * loadListingWithImages fetches the next page when the offset it is given equals the loaded count.
 * loadListData then rebuilds the adapter from all held records, adds the header row and a
 * load-more footer, and restores the scroll position after a load-more.
 */
package fli069.com.mumbaikar.events;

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

import utils.CustomListAdapter;
import utils.Utils;

public class EventListing extends BaseListActivity {
	
	/**
	 * Shared by all instances; cleared only by loadViewData when no records are counted as loaded.
	 */
	private static JSONArray recordListing = new JSONArray();
	
	/**
	 * Public and static; while it is 0, the next loadViewData starts a new list.
	 */
	public static int currentLoadedRecordsCount = 0;
	private View loadMoreFooter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCategorySettings();
		setTitleAndContentView(catId);
		
		if(Utils.isApplicationBlocked()){			
			Utils.buildAlertMessageTestModeExpired(this);
		}else{
			// On recreation, totalRecordsCount is read from the saved state, since the footer
			// logic compares it with the loaded count.
			if (savedInstanceState != null) {
	        	totalRecordsCount = savedInstanceState.getInt("totalRecordsCount");	        	
	        }
			loadViewData();
	}
	}
	protected void loadViewData(){
		if(currentLoadedRecordsCount == 0){
			recordListing = new JSONArray();
		}
        checkInternetConnectivity();
        // Loads only when checkInternetConnectivity has set internetAvilable to 1.
        if(internetAvilable == 1){
        	loadListingWithImages(0);
	    }
    }
	
	public void loadListingWithImages(int offset) {
		// Example: with 20 records loaded, the load-more button passes offset 20, which fetches
		// "type=e&offset=20&catid=<catId>". The call with 0 from loadViewData fetches only when
		// nothing is loaded; otherwise it just shows the held records again.
		if(offset == currentLoadedRecordsCount){
			String params = "type=e&offset="+String.valueOf(currentLoadedRecordsCount)+"&catid="+String.valueOf(catId);
			recordListing = loadUrlData(Utils.getServerUrl("getContentList", params), recordListing);
			currentLoadedRecordsCount = recordListing.length();
			loadListData();
		}else{
			loadListData();
		}
	}
	private void loadListData() {
		int i;
		List<String> list = new ArrayList<String>();
		
		if(recordListing.length() > 0){
			ListView lv = getListView();
			// The header takes list position 0, which onListItemClick allows for.
			if(lv.getHeaderViewsCount() <= 0){ //ADD header only if it's not added
				getListView().addHeaderView(new Utils.addHeaderRow(this,catId,"Events"));
			}
			for(i=0;i<recordListing.length();i++){	
	        	try {
	        		list.add(recordListing.getJSONObject(i).getString("title"));
	        	}
	        	catch (JSONException e) {
	        		Log.e("Error: ", "Error while creating List array");
	        	}
			}
	    	// The footer is managed only when more than 20 records exist in total. It is added
	    	// once while records remain, and removed once the loaded count reaches the total.
	    	if(totalRecordsCount > 20){    		
	    		if(currentLoadedRecordsCount<totalRecordsCount && lv.getFooterViewsCount()==0){
	    			View footerView = getLayoutInflater().inflate(R.layout.load_more, null);
	    	    	lv.addFooterView(footerView);
	    	    	loadMoreFooter = footerView;
	    			addMoreListner();
	    			loadmoreAdded=1;
	    		}else if(currentLoadedRecordsCount>=totalRecordsCount && loadmoreAdded==1){
	    			lv.removeFooterView(loadMoreFooter);
	    		}
	    	}
	    	setListAdapter(new CustomListAdapter(this, R.layout.row_with_image, list, recordListing));
	    	
	    	// After a load-more click, scrolls so that row setFocusLocation -
	    	// currentlyVisibleChilds + 2 is at the top. With 20 loaded and 8 visible children,
	    	// position 14 shows first; setFocusLocation is then reset.
	    	if(currentlyVisibleChilds != 0 && currentlyVisibleChilds > currentlyVisibleChilds-1){
	    		lv.setSelectionFromTop(setFocusLocation - currentlyVisibleChilds + 2, 0);
	    	}
	    	
	    	setFocusLocation = 0;
	    	lv.setTextFilterEnabled(true);
			
	    	
		}else{
			Utils.setViewElementsFromStatus(this, (ImageView) findViewById(R.id.statusImage), 3);
		}
	}
	
	private void addMoreListner(){
    	Button ok = (Button) findViewById(R.id.loadMoreButton);
    	ok.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View view) {
    			// Records the visible child count and the current loaded count before loading, for
    			// the scroll restore in loadListData.
    			currentlyVisibleChilds = getListView().getChildCount();
    			setFocusLocation = currentLoadedRecordsCount;
    			loadListingWithImages(currentLoadedRecordsCount);
    		}
    	});
    }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {		
		super.onListItemClick(l, v, position, id);		
		String contentId = null;
		// Position 0 is the header row, so the record index is position - 1.
		// EventDetail.categoryId is set statically before launch because EventDetail reads it for
		// its heading.
		if(position>0){
			try {
				contentId=recordListing.getJSONObject(position-1).getString("contentId");
				Intent i = new Intent(this,EventDetail.class);
	    		i.putExtra("cId", contentId);
	    		EventDetail.categoryId = catId;
	    		// The dialog stays until onPause dismisses it, once EventDetail covers this
	    		// screen.
	    		myProgressDialog = ProgressDialog.show(this, "Please wait...", "Loading...", true);
	    		startActivityForResult(i, 5);
	    		
			} catch (JSONException e) {
				
			}
		}  
		
    }
	
	@Override
	protected void onPause() {		
		if(myProgressDialog != null){
			myProgressDialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    boolean result = super.onCreateOptionsMenu(menu);
	    // HOME and SETTINGS are matched in onOptionsItemSelected, and 115 means search.
	    menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
	    
	    if(!Utils.isApplicationBlocked()){
        	menu.add(0, 115, 0, R.string.global_search).setIcon(R.drawable.ic_menu_search);
        	menu.add(0, SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);
	    }    	
	    return result;
	}
	
    @Override //Respond to Option Menu Selection
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    		case HOME:
    			startActivity(new Intent().setClass(this, Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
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
}
