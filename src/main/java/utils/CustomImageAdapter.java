/*
 * Supplies a new ImageView for each image URL in a list, styled and sized by a mode string fixed
 * at construction. getView hands each view to ImageLoader with the URL, a size and a placeholder,
 * then sets layout params for the chosen mode. Gallery mode also reads each image's width and
 * height from the static ImageGalleryView.galleryListing at the same position, so that listing
 * must line up with the URL list.
 */
package utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import fli069.com.mumbaikar.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CustomImageAdapter extends BaseAdapter {
	/**
	 * URLs to show, one per item; its size is the item count.
	 */
	private List<String> imageArray = new ArrayList<String>();
	/**
	 * Per-position placeholder values for gallery mode; it stays an empty list when the
	 * three-argument constructor is used.
	 */
	private List<String> thumbArray = new ArrayList<String>();
	private Context thisContext;
	private String adapterType;
	/**
	 * Square size passed to ImageLoader in the grid modes. The three-argument constructor replaces
	 * it with Utils.getThumbSize(100); the four-argument one leaves it at 100.
	 */
	int thumbSize = 100;
	
	public CustomImageAdapter(Context context, List<String> newImages, String newAdapterType) {
		thisContext = context;
		imageArray = newImages;
		adapterType = newAdapterType;
		thumbSize = Utils.getThumbSize(100);
	}
	
	public CustomImageAdapter(Context context, List<String> newImages, String newAdapterType, List<String> newThumbs) {
		thisContext = context;
		imageArray = newImages;
		thumbArray = newThumbs;
		adapterType = newAdapterType;
	}
	
	public int getCount() {
		return imageArray.size();
	}
	
	/**
	 * Returns the position itself as an Integer, not the URL at that position.
	 */
	public Object getItem(int position) {
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Builds a new ImageView on every call and ignores convertView, so no view is recycled. An
	 * adapterType other than the three handled strings returns an empty ImageView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(thisContext);
		if( adapterType.equals("grid") ) {
			ImageLoader.getInstance(thisContext).load(thisContext,
						imageView,
						imageArray.get(position),
						true,
						true,
						thumbSize,
						thumbSize,
						R.drawable.thumbloading_medium);
			// Grid cells are a fixed 100 by 100, whatever thumbSize is.
			imageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
		} else if( adapterType.equals("gallery") ) {
			// Each dimension falls back to 100 when the listing entry lacks a width or height key,
			// or when either read throws.
			int imageWidth = 100, imageHeight=100;
			try
			{
				imageWidth = ImageGalleryView.galleryListing.getJSONObject(position).getInt("width");
			}
			catch(JSONException e) { }
			try
			{
				imageHeight = ImageGalleryView.galleryListing.getJSONObject(position).getInt("height");
			}
			catch(JSONException e) {  }
			
			// The placeholder here is the string at the same position in thumbArray, so that list
			// must be at least as long as imageArray.
			ImageLoader.getInstance(thisContext).load(thisContext,
					imageView,
					imageArray.get(position),
					true,
					false,
					imageWidth,
					imageHeight,
					thumbArray.get(position));
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			imageView.setAdjustViewBounds(true);
		} else if( adapterType.equals("gridGallery") ) {

			ImageLoader.getInstance(thisContext).load(thisContext,
					imageView,
					imageArray.get(position),
					true,
					true,
					thumbSize,
					thumbSize,
					R.drawable.thumbloading_medium);
			
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setBackgroundResource(R.drawable.picture_frame);
		}
		return imageView;
	}
}
