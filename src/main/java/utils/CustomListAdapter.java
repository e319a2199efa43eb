/*
 * Turns a JSONArray of records into list rows for one of several screens, picked by which
 * activity's constructor built the adapter. Each constructor fixes listType, and getView branches
 * on it to inflate the row layout, cache its child views on the row, then fill them from the
 * record at the same position. Children are stored with View.setTag(int, Object) when reflection
 * finds it, otherwise in a HashMap kept as the row's plain tag. Every returned row is tinted by
 * position parity.
 */
package utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.blogs.BlogListing;
import fli069.com.mumbaikar.common.CommentsListing;
import fli069.com.mumbaikar.directory.DirectoryDetailRelatedEvents;
import fli069.com.mumbaikar.directory.DirectoryListing;
import fli069.com.mumbaikar.events.EventListing;
import fli069.com.mumbaikar.incidents.IncidentListing;
import fli069.com.mumbaikar.searches.SearchListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row count comes from the String list handed to ArrayAdapter, while row contents come from
 * jsonArray, so jsonArray needs an object at every position of that list.
 */
public class CustomListAdapter extends ArrayAdapter<String> {

	private JSONArray jsonArray;
	private LayoutInflater inflater;
	/**
	 * Record for the row being bound; each getView call overwrites it, so it only holds meaning
	 * during that call.
	 */
	private JSONObject jsonRecord;
	private int rowViewId;
	/**
	 * Selects the getView branch: blog, directory, events and incidents share one, comments has
	 * its own, and search or any other value falls to the last.
	 */
	private String listType = null;
	/**
	 * Only the SearchListing constructor fills this; only the last getView branch reads it.
	 */
	private Map<String, Integer> drawableIcons = new HashMap<String, Integer>();
	/**
	 * Colours are ARGB ints, so 0x18 here and 0x48 below are the alpha bytes, giving translucent
	 * dark grey tints.
	 */
	private int oddRowColor = 0x18181818; //Set to 0 for no color
	private int evenRowColor = 0x48484848; //Set to 0 for no color
	private Context thisContext;
	/**
	 * Source and destination patterns handed to Utils.getFormatedDate with each record's pubDate
	 * string.
	 */
	private String pubDateSourceFormat = "EEE, dd MMM yyyy hh:mm:ss";
	private String pubDateDestFormat = "EEE, dd yyyy";
	
	
    /**
     * The cached method is the tag method that takes (int, Object) as
     * arguments.
     */
	static Method _setTag;
    /** Likewise, we have a getTag method we can optionally use. */
    static Method _getTag;

    /*
     * This static initializer will run once per class loading, to detect and
     * find the tag method within a View only once.
     */
    static {
        // Build.VERSION.SDK is a string, parsed here. View.setTag(int, Object) and getTag(int)
        // exist from API level 4 and are looked up by reflection, so no direct call to them is
        // compiled in. If the level is lower or the lookup throws, both fields stay null and
        // setTag and getTag use their HashMap fallback.
        if (new Integer(Build.VERSION.SDK).intValue() >= 4) {
            try {
                _setTag = View.class.getMethod("setTag", new Class[] { int.class, Object.class });
                _getTag = View.class.getMethod("getTag", new Class[] { int.class });
            } catch (Throwable e) {
            	Log.e("Method:","Not able to check if method exists");
            }
        }
    }
	
	/**
	 * Each constructor keeps the activity as context, its inflater, the row layout id and the
	 * records, and fixes listType; DirectoryDetailRelatedEvents and EventListing both map to
	 * events.
	 */
	public CustomListAdapter( IncidentListing activity, int listViewId,
							List<String> adapters, JSONArray jsonListing ) {
		super(activity, listViewId, adapters);
		
		jsonArray = jsonListing;
		inflater = activity.getLayoutInflater();
		listType = "incidents";
		rowViewId = listViewId;
		thisContext = activity;
		
	}
	
	public CustomListAdapter( DirectoryListing activity, int listViewId,
			List<String> adapters, JSONArray jsonListing ) {
		super(activity, listViewId, adapters);
		
		jsonArray = jsonListing;
		inflater = activity.getLayoutInflater();
		listType = "directory";
		rowViewId = listViewId;
		thisContext = activity;
		
	}
	
	public CustomListAdapter( DirectoryDetailRelatedEvents activity, int listViewId,
			List<String> adapters, JSONArray jsonListing ) {
		super(activity, listViewId, adapters);
		
		jsonArray = jsonListing;
		inflater = activity.getLayoutInflater();
		listType = "events";
		rowViewId = listViewId;
		thisContext = activity;
		
	}

	public CustomListAdapter( BlogListing activity, int listViewId,
			List<String> adapters, JSONArray jsonListing ) {
		super(activity, listViewId, adapters);
		
		jsonArray = jsonListing;
		inflater = activity.getLayoutInflater();
		listType = "blog";
		rowViewId = listViewId;
		thisContext = activity;
		
	}
	
	public CustomListAdapter( CommentsListing activity, int listViewId,
			List<String> adapters, JSONArray jsonListing ) {
		super(activity, listViewId, adapters);
		
		jsonArray = jsonListing;
		inflater = activity.getLayoutInflater();
		listType = "comments";
		rowViewId = listViewId;
		thisContext = activity;
		
	}

	public CustomListAdapter( EventListing activity, int listViewId,
			List<String> adapters, JSONArray jsonListing ) {
		super(activity, listViewId, adapters);
		
		jsonArray = jsonListing;
		inflater = activity.getLayoutInflater();
		listType = "events";
		rowViewId = listViewId;
		thisContext = activity;
		
	}
	
	public CustomListAdapter( SearchListing activity, int listViewId,
								List<String> adapters, JSONArray jsonListing ) {
		super(activity, listViewId, adapters);
		
		jsonArray = jsonListing;
		inflater = activity.getLayoutInflater();
		listType = "search";
		rowViewId = listViewId;
		thisContext = activity;
		
		// Result type icons keyed by the schema of a search result
		drawableIcons.put("blog", R.drawable.listing_blog);
		drawableIcons.put("directory", R.drawable.listing_directory);
		drawableIcons.put("event", R.drawable.listing_event);
		drawableIcons.put("citizen-policing", R.drawable.listing_incident);
		
	}
	
	/**
	 * Binds the record at position into rowView, inflating and caching the children when rowView
	 * is null. Missing JSON keys blank the matching text, zero the rating or hide the image
	 * instead of failing; only a failed record lookup reaches the outer catch.
	 */
	public View getView(int position, View rowView, ViewGroup parent) {
		try {
			jsonRecord = jsonArray.getJSONObject(position);
				
			String imageUrl = null;
			// imageUrl stays null when the record has no thumbUrl key, which hides the thumbnail
			// below.
			try { //Many updates doesn't have image
				imageUrl = jsonRecord.getString("thumbUrl" );
			} catch( JSONException e ) { }

		if( listType.equals("blog") || listType.equals("directory") ||
			listType.equals("events") || listType.equals("incidents") ) {
			
			// Child views are looked up once per inflated row and stored under their own ids, so a
			// recycled row skips findViewById.
			if( rowView == null) {
				rowView = inflater.inflate( rowViewId, null );
			
				TextView title = (TextView) rowView.findViewById(R.id.rowTitle);
				setTag(rowView, R.id.rowTitle, title);
				
				RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.ratingBar);
				setTag(rowView, R.id.ratingBar, ratingBar);

				ImageView imageView = (ImageView) rowView.findViewById(R.id.thumbImage);
				setTag(rowView, R.id.thumbImage, imageView);
				
				ImageView imageBg = (ImageView) rowView.findViewById(R.id.thumbImageBg);
				setTag(rowView, R.id.thumbImageBg, imageBg);

				
				TextView summary = (TextView) rowView.findViewById(R.id.summary);
				setTag(rowView, R.id.summary, summary);

				TextView commentCount = (TextView) rowView.findViewById(R.id.commentCount);
				setTag(rowView, R.id.commentCount, commentCount);

				TextView publishDate = (TextView) rowView.findViewById(R.id.publishDate);
				setTag(rowView, R.id.publishDate, publishDate);

			}
			TextView title = (TextView) getTag(rowView, R.id.rowTitle);
			RatingBar ratingBar = (RatingBar) getTag(rowView, R.id.ratingBar);
			ImageView imageView = (ImageView) getTag(rowView, R.id.thumbImage);
			ImageView imageBg = (ImageView) getTag(rowView, R.id.thumbImageBg);
			TextView summary = (TextView) getTag(rowView, R.id.summary);
			TextView commentCount = (TextView) getTag(rowView, R.id.commentCount);
			TextView publishDate = (TextView) getTag(rowView, R.id.publishDate);
			
			try {
				title.setText(jsonRecord.getString("title"));
			} catch (JSONException e) {
				title.setText("");
			}

			///// Image view - Draw ImageBg if imageview is set
			if( imageUrl != null && !imageUrl.equals("") ) {
				// Size is whatever Utils.getThumbSize derives from 128, passed as both width and
				// height.
				int actualThumbSize = Utils.getThumbSize(128);
				ImageLoader.getInstance(thisContext).load(thisContext,
						imageView,
						imageUrl,
						true,
						false,
						actualThumbSize,
						actualThumbSize,
						R.drawable.thumbloading_large);
				imageView.setVisibility(View.VISIBLE);
				imageBg.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
				imageBg.setVisibility(View.GONE);
			}
			
			// A missing rating leaves 0, so the bar shows empty rather than keeping a recycled
			// row's value.
			float ratingFlt = 0;
			try {
				ratingFlt = (float) jsonRecord.getDouble("rating");
			} catch( JSONException e ) { }
			ratingBar.setRating(ratingFlt);

			try {
				summary.setText(Utils.getFormatedSummary(jsonRecord.getString("summary")));
			} catch (JSONException e) {
				summary.setText("");
			}

			try {
				// Formats the count with the post_comment string and the singular and plural
				// suffixes; a missing commentCount blanks the field.
				commentCount.setText(Utils.getFormatedCountMessage(jsonRecord.getInt("commentCount"),
						getContext().getResources().getString(R.string.post_comment), " Comment", " Comments"));
			} catch (JSONException e) {
				commentCount.setText("");
			}

			try {
				publishDate.setText(Utils.getFormatedDate(jsonRecord.getString("pubDate"), pubDateSourceFormat, pubDateDestFormat));
			} catch( JSONException e ) {
				publishDate.setText("");
			}
				
		} else if( listType.equals("comments") ) {
			
			// Comment rows cache only five children, and the rowTitle view shows the author
			// instead of a title.
			if( rowView == null) {
				rowView = inflater.inflate( rowViewId, null );
			
				TextView title = (TextView) rowView.findViewById(R.id.rowTitle);
				setTag(rowView, R.id.rowTitle, title);
				
				RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.ratingBar);
				setTag(rowView, R.id.ratingBar, ratingBar);

				ImageView imageView = (ImageView) rowView.findViewById(R.id.thumbImage);
				setTag(rowView, R.id.thumbImage, imageView);
				
				ImageView imageBg = (ImageView) rowView.findViewById(R.id.thumbImageBg);
				setTag(rowView, R.id.thumbImageBg, imageBg);

				
				TextView summary = (TextView) rowView.findViewById(R.id.summary);
				setTag(rowView, R.id.summary, summary);

			}
			TextView author = (TextView) getTag(rowView, R.id.rowTitle);
			RatingBar ratingBar = (RatingBar) getTag(rowView, R.id.ratingBar);
			ImageView imageView = (ImageView) getTag(rowView, R.id.thumbImage);
			ImageView imageBg = (ImageView) getTag(rowView, R.id.thumbImageBg);
			TextView summary = (TextView) getTag(rowView, R.id.summary);
			
			try {
				author.setText(jsonRecord.getString("author"));
			} catch (JSONException e) {
				author.setText("");
			}

			///// Image view - Draw ImageBg if imageview is set
			try { //Many updates doesn't have image
				// A thumbnail key overrides the thumbUrl read earlier; if the record lacks
				// thumbnail, the earlier thumbUrl value, or null, is kept.
				imageUrl = jsonRecord.getString("thumbnail" );
			} catch( JSONException e ) { }
			// The literal string false also counts as no image here, alongside null and empty.
			if( imageUrl != null && !imageUrl.equals("") && !imageUrl.equals("false") ) {

				int actualThumbSize = Utils.getThumbSize(100);
				ImageLoader.getInstance(thisContext).load(thisContext,
							imageView,
							imageUrl,
							true,
							false,
							actualThumbSize,
							actualThumbSize,
							R.drawable.thumbloading_medium);
				imageView.setVisibility(View.VISIBLE);
				imageBg.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
				imageBg.setVisibility(View.GONE);
			}
			
			float ratingFlt = 0;
			try {
				ratingFlt = (float) jsonRecord.getDouble("rating");
			} catch( JSONException e ) { }
			ratingBar.setRating(ratingFlt);

			try {
				summary.setText(Utils.getFormatedSummary(jsonRecord.getString("summary")));
			} catch (JSONException e) {
				summary.setText("");
			}
				
		}	// Search
		else {
			
			// Reached for search and any listType not matched above; these rows add a result type
			// icon and a publish date but no rating or comment count.
			if( rowView == null) {
				rowView = inflater.inflate( rowViewId, null );
				
				TextView title = (TextView) rowView.findViewById(R.id.rowTitle);
				setTag(rowView, R.id.rowTitle, title);
				
				ImageView imageView = (ImageView) rowView.findViewById(R.id.thumbImage);
				setTag(rowView, R.id.thumbImage, imageView);
				
				ImageView imageBg = (ImageView) rowView.findViewById(R.id.thumbImageBg);
				setTag(rowView, R.id.thumbImageBg, imageBg);
				
				TextView summary = (TextView) rowView.findViewById(R.id.summary);
				setTag(rowView, R.id.summary, summary);

				//For search listing
				ImageView resultIcon = (ImageView) rowView.findViewById(R.id.resultTypeIcon);
				setTag(rowView, R.id.resultTypeIcon, resultIcon);

				TextView publishDate = (TextView) rowView.findViewById(R.id.publishDate);
				setTag(rowView, R.id.publishDate, publishDate);
			}

			TextView title = (TextView) getTag(rowView, R.id.rowTitle);
			ImageView imageView = (ImageView) getTag(rowView, R.id.thumbImage);
			ImageView imageBg = (ImageView) getTag(rowView, R.id.thumbImageBg);
			TextView summary = (TextView) getTag(rowView, R.id.summary);
			//For search listing
			ImageView resultIcon = (ImageView) getTag(rowView, R.id.resultTypeIcon);
			TextView publishDate = (TextView) getTag(rowView, R.id.publishDate);
			
			try {
				summary.setText(Utils.getFormatedSummary(jsonRecord.getString("summary")));
			} catch (JSONException e) {
				summary.setText("");
			}
			
			try {
				title.setText(jsonRecord.getString("title"));
			} catch (JSONException e) {
				title.setText("");
			}
			
			///// Image view - Draw ImageBg if imageview is set
			if( imageUrl != null && !imageUrl.equals("") ) {
				int actualThumbSize = Utils.getThumbSize(128);
				ImageLoader.getInstance(thisContext).load(thisContext,
							imageView,
							imageUrl,
							true,
							false,
							actualThumbSize,
							actualThumbSize,
							R.drawable.thumbloading_large);
				imageView.setVisibility(View.VISIBLE);
				imageBg.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
				imageBg.setVisibility(View.GONE);
			}
			
			String schemaType = null;
			try {
				schemaType = jsonRecord.getString("schema" );
			} catch( JSONException e ) { }
			// The icon resource is looked up in drawableIcons by the record's schema. A record
			// without a schema, or with one not in drawableIcons, hides the icon.
			if( schemaType != null && drawableIcons.containsKey(schemaType) ) {
				resultIcon.setImageResource(drawableIcons.get(schemaType));
				resultIcon.setVisibility(View.VISIBLE);
			} else
				resultIcon.setVisibility(View.GONE);
			
			try {
				summary.setText(Utils.getFormatedSummary(jsonRecord.getString("summary")));
			} catch (JSONException e) {
				summary.setText("");
			}

			try {
				publishDate.setText(Utils.getFormatedDate(jsonRecord.getString("pubDate"), pubDateSourceFormat, pubDateDestFormat));
			} catch( JSONException e ) {
				publishDate.setText("");
			}
			
		}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Row labels count from 1, so position 0 is the first, odd row: position%2 of 0 gives
		// oddRowColor and 1 gives evenRowColor, e.g. position 3 gives 1 and the 0x48 tint. The
		// colour is set on every call so a recycled row loses its old tint.
		if((position%2) ==1){
			//even row 
			rowView.setBackgroundColor(evenRowColor);
		}
		else{
			//odd row
			rowView.setBackgroundColor(oddRowColor);
		}
		return rowView;
	}

	/**
	 * Stores tag on v under key. The reflective path needs key to be a resource id, which every
	 * caller here passes as an R.id value; a failed invoke is only logged and leaves nothing
	 * stored.
	 */
	public void setTag(View v, int key, Object tag) {
		if (null != _setTag) {
			
			try
			{
				_setTag.invoke(v, key, tag);
			}
			catch( Throwable e ) {
	        	Log.e("Method:","Not able to check if method exists");
			}
			
		} else {
			// The fallback keeps all keyed tags in one HashMap held as the view's plain tag,
			// created on first use; the cast expects that tag to be null or this map.
			HashMap<Integer, Object> tags = (HashMap<Integer, Object>) v.getTag();
			if (null == tags) {
				tags = new HashMap<Integer, Object>();
				v.setTag(tags);
			}
			tags.put(key, tag);
		}
	}

	/**
	 * Retrieves a tag associated with the viewed based on the given key.
	 * 
	 * @param v
	 *            The view.
	 * @param key
	 *            The key of the object to retrieve.
	 * @return The object tagged with the view for the given key, or null.
	 */
	public Object getTag(View v, int key) {
		// Returns null when the reflective call throws or, in the fallback, when there is no map
		// or no entry for key; callers cast the result to the view type cached under the same key.
		Object result = null;
		if (null != _getTag) {
			try
			{
				result = _getTag.invoke(v, key);
			}
			catch( Throwable e ) {
	        	Log.e("Method:","Not able to check if method exists");
			}
			
		} else {
			Map<Integer, Object> tags = (HashMap<Integer, Object>) v.getTag();
			if (null != tags) {
				result = tags.get(key);
			}
		}
		return result;
	}
}
