/*
 * Shows the large images of the static galleryListing in a Gallery, opening at the index passed as
 * the "pos" extra. Another screen must fill galleryListing before starting this activity, as
 * ImageGridView does. When the app is blocked, an alert replaces the gallery. The custom title is
 * requested before the content view is set.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Gallery;

import fli069.com.mumbaikar.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageGalleryView extends Activity {
	/**
	 * Static, so when the activity is recreated with saved state, the last value is reused instead
	 * of being read from the intent again.
	 */
	public static int position;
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
			if (savedInstanceState == null) {
				position = getIntent().getExtras().getInt("pos");
			}
			loadViewData();
		}
	}

	protected void loadViewData() {
		Gallery g = (Gallery) findViewById(R.id.gallery);
		List<String> images_large = new ArrayList<String>();
        List<String> images_thumb = new ArrayList<String>();
        for(int i=0;i<galleryListing.length();i++){
        	try {
        		// An entry's image is added only with its thumb, so the two lists stay in step.
        		String image = galleryListing.getJSONObject(i).getString("image");
        		images_thumb.add(galleryListing.getJSONObject(i).getString("thumb"));
        		images_large.add(image);
			} catch (JSONException e) {
			}
        }
		// The large and thumbnail lists are passed in parallel with the "gallery" mode. The
		// selection uses position as an index into these lists, not into galleryListing.
		g.setPadding(10, 10, 10, 10);
		g.setAdapter(new CustomImageAdapter(this,images_large,"gallery",images_thumb));
		g.setSelection(position);
	}

	protected void setTitleAndContentView() {
		// Android requires requestWindowFeature before setContentView, and throws if the order is
		// reversed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.image_gallery);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
	}
}
