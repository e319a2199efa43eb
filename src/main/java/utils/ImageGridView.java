/*
 * Shows the thumbnails of the static galleryListing in a grid; tapping one opens ImageGalleryView
 * at that index. The same JSONArray reference is handed over, not a copy. Entries without "thumb"
 * are skipped here, while the gallery also skips entries missing "image". The tapped index matches
 * the gallery's only when every entry has both keys.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import fli069.com.mumbaikar.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageGridView extends Activity {
	
	public static Context thisContext= null;
	public static JSONArray galleryListing=new JSONArray();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = this;
		setTitleAndContentView();
		if(Utils.isApplicationBlocked()){
			Utils.buildAlertMessageTestModeExpired(this);
		}else{
			loadViewData();
		}
	}

	protected void loadViewData() {
        GridView gridView = (GridView) findViewById(R.id.imageGrid);
        List<String> images_thumb = new ArrayList<String>();
        for(int i=0;i<galleryListing.length();i++){
        	try {
        		// A bad entry is skipped, so later thumbnails move down one grid position.
        		images_thumb.add(galleryListing.getJSONObject(i).getString("thumb"));
			} catch (JSONException e) {
			}
        }
        gridView.setAdapter(new CustomImageAdapter(this,images_thumb,"grid"));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			Intent intent = new Intent(ImageGridView.this.getApplicationContext(), ImageGalleryView.class);
    			// Must be set before the gallery starts, because ImageGalleryView reads
    			// galleryListing in its onCreate.
    			ImageGalleryView.galleryListing=ImageGridView.galleryListing;
    			intent.putExtra("pos", position);
               	startActivityForResult(intent, 9);
    		}
        });
	}

	protected void setTitleAndContentView() {
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.image_grid);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
	}
}
