/*
 * Shows a horizontal strip of thumbnails with a large image above it that follows the selected
 * thumbnail. Callers fill the static galleryListing with records carrying image, thumb and
 * optionally width and height, and pass the starting index as the pos extra. loadViewData copies
 * the URLs into parallel lists, makes this activity the switcher's view factory and the gallery's
 * selection listener, and selects the start index; each selection then hands the large URL, its
 * size and its thumbnail to ImageLoader for display in the switcher.
 */
package fli069.com.mumbaikar.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import fli069.com.mumbaikar.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import utils.CustomImageAdapter;
import utils.ImageGalleryView;
import utils.ImageLoader;
import utils.Utils;

public class ImageGridGallery extends Activity  implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {
	/**
	 * Index of the picture shown first; it is read from the pos extra only on a fresh start, so a
	 * recreated activity keeps the static value it already had.
	 */
	public static int position;
	private List<String> largeImages = new ArrayList<String>();
	private List<String> thumbImages = new ArrayList<String>();
	
	public static Context thisContext = null;
	public static JSONArray galleryListing = new JSONArray();
	
	//Create the image switcher view
	private ImageSwitcher mSwitcher;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.thisContext = this;
        
        //Update the title's custom view
        setTitleAndContentView();
        
        if(Utils.isApplicationBlocked())
        	Utils.buildAlertMessageTestModeExpired(this);
        else {
            
        	if (savedInstanceState == null)
			{
				position = getIntent().getExtras().getInt("pos");
			}
            
        	loadViewData();
        }
    }
    
    public void loadViewData() {
    	for(int i = 0; i< galleryListing.length(); i++) {
    		try {
    			String image = galleryListing.getJSONObject(i).getString("image");
    			thumbImages.add(galleryListing.getJSONObject(i).getString("thumb"));
    			largeImages.add(image); //Added only with its thumb, so the two lists stay in step
    		} catch(JSONException e) {}
        }
    	
    	mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
        // The factory has to be set before the switcher shows anything, since it creates the
        // ImageView each picture is drawn into.
        mSwitcher.setFactory(this);
        mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        Gallery g = (Gallery) findViewById(R.id.gallery);
        
        // The gallery adapter gets only the thumbnails; the large URLs stay in largeImages for
        // onItemSelected.
        g.setAdapter(new CustomImageAdapter(this, thumbImages, "gridGallery"));
        
        g.setOnItemSelectedListener(this);
        g.setSelection(position); //Start at the picture the caller chose ("pos")
    }

    public void onItemSelected(AdapterView parent, View v, int position, long id) {
    	// Width and height each default to 100 when the record lacks them or they are not numbers.
    	int width = 100;
    	int height = 100;
    	try {
			width = galleryListing.getJSONObject(position).getInt("width");
			} catch(JSONException e) {}
	    	try {
				height = galleryListing.getJSONObject(position).getInt("height");
			} catch(JSONException e) {}
        // This also runs for the initial setSelection in loadViewData, so the first large image
        // loads without a tap.
        ImageLoader.getInstance(thisContext).load(thisContext, mSwitcher, largeImages.get(position), true, false, width, height, thumbImages.get(position));
    }

    public void onNothingSelected(AdapterView parent) {

    }

    /**
     * Called by the ImageSwitcher for each of its child views; each fills the switcher and scales
     * its picture to fit inside it while keeping the aspect ratio.
     */
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new ImageSwitcher.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }
    
  //Update the title's custom view
    protected void setTitleAndContentView() {
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.image_grid_gallery);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
    }
}
