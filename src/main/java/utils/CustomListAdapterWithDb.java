package utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.CategoryListing;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Cursor-backed rows for CategoryListing. getView does its own binding, so the columns and to
 * mapping given to SimpleCursorAdapter are not used for these rows.
 */
public class CustomListAdapterWithDb extends SimpleCursorAdapter {

	private Cursor cursor;
	private LayoutInflater inflater;
	private int rowViewId;
	private String listType = null;
	private int oddRowColor = 0x18181818; //Set to 0 for no color
	private int evenRowColor = 0x48484848; //Set to 0 for no color
	private Context me;
	private DBAdapter AppDb;

	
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
        // View.setTag(int, Object) and getTag(int) exist from API level 4. They are looked up once
        // by reflection, and the map in the plain tag is used when they are absent.
        if (new Integer(Build.VERSION.SDK).intValue() >= 4) {
            try {
                _setTag = View.class.getMethod("setTag", new Class[] { int.class, Object.class });
                _getTag = View.class.getMethod("getTag", new Class[] { int.class });
            } catch (Throwable e) {
            	Log.e("Method:","Not able to check if method exists");
            }
        }
    }
	
	public CustomListAdapterWithDb( CategoryListing activity, int listViewId,
							Cursor dbCursor, String[] columns, int[] to ) {
		super(activity, listViewId, dbCursor, columns, to);
		
		inflater = activity.getLayoutInflater();
		listType = "directory";
		rowViewId = listViewId;
		cursor = dbCursor;
		me = activity;
		
	}
	
	public View getView(int position, View rowView, ViewGroup parent) {
		// The shared cursor must be moved before reading. Columns are read by index: 1 is the term
		// id, 2 the title, 4 and 5 the left and right bounds.
		cursor.moveToPosition(position);
			
		// The only constructor sets listType to "directory", so this branch handles every row.
		if( listType.equals("directory") ) {
			
			if( rowView == null) {
				rowView = inflater.inflate( rowViewId, null );
			
				TextView title = (TextView) rowView.findViewById(R.id.termTitle);
				setTag(rowView, R.id.termTitle, title);
				
				ImageView hasChildIcon = (ImageView) rowView.findViewById(R.id.hasChildIcon);
				setTag(rowView, R.id.hasChildIcon, hasChildIcon);
				
			}
			TextView title = (TextView) getTag(rowView, R.id.termTitle);
			ImageView hasChildIcon = (ImageView) getTag(rowView, R.id.hasChildIcon);
			
			title.setText(cursor.getString(2));
			
			// Nested set bounds: a gap wider than 1 means the term may have children
			int left = cursor.getInt(4);
			int right = cursor.getInt(5);
			
			// A new DBAdapter is made for each bound row and closed once the icon visibility is
			// decided.
			AppDb = new DBAdapter(me);

			// The bounds test runs first, so the child query runs only for a wide gap. For
			// example, left 3 and right 4 is a leaf and skips the query, while left 3 and right 8
			// queries with the term id.
			if( (right-left) > 1 && AppDb.checkTermChildExist(cursor.getInt(1)) ) {
				hasChildIcon.setVisibility(View.VISIBLE);
			}
			else {
				hasChildIcon.setVisibility(View.GONE);
			}
			AppDb.close();
				
		}
			
		// Zero-based positions: position 0 gets oddRowColor and position 1 gets evenRowColor.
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
	 * Same storage rule as CustomListAdapter: keys must be resource ids on API 4 and later.
	 * Otherwise a HashMap is kept in the view's plain tag, and that tag must be free for it.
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
		// Returns null when nothing was stored for the key or the reflective call fails.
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
			HashMap<Integer, Object> tags = (HashMap<Integer, Object>) v.getTag();
			if (null != tags) {
				result = tags.get(key);
			}
		}
		return result;
	}
}
