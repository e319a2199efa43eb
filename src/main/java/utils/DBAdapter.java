/*
 * Keeps one SQLite table of taxonomy terms and reads it back either as TaxonomyTerms lists or as
 * open cursors. Rows are filtered by type, and optionally by parent, and ordered by sortOrder. The
 * nested helper creates the table, and drops and recreates it when the version changes. The
 * constructor opens one writable handle that every instance method shares until close(). The
 * static insertTermsData fills a database handle it is given from the server's "terms" JSON, and
 * checkDataBase only tests whether the database file can be opened.
 */
package utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import url.handlers.JsonHandler;

public class DBAdapter {

	private static final String TERMS_TABLE = "taxonomyTerms";
	private static final String DATABASE_NAME = "Mumbaikar_V_4";
    private static final String DATABASE_PATH = "/data/data/fli069.com.mumbaikar/databases/";
	private static final int DATABASE_VERSION = 2;

	/**
	 * These column names must match the keys used by insertTerms, insertTermsData and every query
	 * projection. The autoincrement _id is read only by the getTermsCursor methods and by
	 * getTermDetails, where it takes index 0.
	 */
	private static final String CREATE_TABLE_TERMS =
			"CREATE TABLE "+ TERMS_TABLE+" (_id integer primary key autoincrement, "	+
			""+"termId"+" integer, "+
            ""+"name"+" text not null, "+
            ""+"summary"+" text null,"+
            ""+"left"+" integer, "+
			""+"right"+" integer, "+
			""+"parent"+" integer, "+
			""+"sortOrder"+" integer,"+
            ""+"type"+" text not null);";

    /**
     * Returns true only if the file at DATABASE_PATH plus DATABASE_NAME opens read-only. The
     * handle is closed at once, so the check leaves nothing open. An open failure is swallowed as
     * SQLiteException and yields false.
     */
    public boolean checkDataBase() {

        SQLiteDatabase checkDB = null;
        try
        {
            checkDB = SQLiteDatabase.openDatabase(DATABASE_PATH+ DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException e)
        {
            //database does't exist yet.
        }

        if (checkDB != null)
        {

            checkDB.close();
        }

        return checkDB != null ? true : false;

    }
	
	private final Context context;
	
	/**
	 * Both are set in the constructor. DB stays open, and is used by every instance method, until
	 * close() releases the helper.
	 */
	private DatabaseHelper DBHelper;
	private SQLiteDatabase DB; 
	
	public DBAdapter (Context ctx)   { 
		this.context = ctx;
		// getWritableDatabase runs onCreate on first use, or onUpgrade when the stored version is
		// older than DATABASE_VERSION. Constructing an adapter can therefore wipe every stored
		// term.
		DBHelper = new DatabaseHelper(context);
		DB = DBHelper.getWritableDatabase();
	}
	
	public void close() {
		DBHelper.close();
	}
	
	/**
	 * The description argument is stored in the summary column. insert returns -1 on failure and a
	 * thrown SQLException is mapped to 0, so either case gives false, and only a positive row id
	 * gives true.
	 */
	public boolean insertTerms(int term_id, String name, String description, int left, int right, int parent, int sort_order, String type) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("termId", term_id);
		initialValues.put("name", name);
        initialValues.put("summary", description);
        initialValues.put("left", left);
        initialValues.put("right", right);
        initialValues.put("parent", parent);
		initialValues.put("sortOrder", sort_order);
		initialValues.put("type", type);
		
		long ret;
		try {
			ret = DB.insert(TERMS_TABLE, null, initialValues);
		} catch (SQLException e) {
			ret=0;
		}
		return ret>0;
	}
	
	/**
	 * Fetches the "getTerms" server response and inserts each object of its "terms" array into Db.
	 * If the array is missing it stays empty and nothing is inserted. Each key is read in its own
	 * try, so one bad key does not drop the row. A row whose name or type was never set breaks a
	 * NOT NULL column and is not stored. Insert failures are ignored, so the caller gets no count
	 * of stored rows.
	 */
	public static void insertTermsData(SQLiteDatabase Db) {
        JsonHandler jsonHandler = new JsonHandler();
        JSONObject jsonResponce = Utils.logErrorCode(jsonHandler.getHttpJson(Utils.getServerUrl("getTerms")));
        JSONArray JsonArrayTermList = new JSONArray();
        try {
            JsonArrayTermList = jsonResponce.getJSONArray("terms");
        } catch (JSONException e) {
            Log.e("Error: ", "Error while creating Json array");
        }
        JSONObject rowData = new JSONObject();
        // The same values are reused for every row, so fields missing in a row keep the previous row's value
        ContentValues initialValues = new ContentValues();
        for (int i = 0; i < JsonArrayTermList.length(); i++) {
            try {
                rowData = JsonArrayTermList.getJSONObject(i);
            } catch (JSONException  e) {
                Log.e("Error: ", "Error while creating Json array");
                continue;
            }
                try {
                    initialValues.put("termId", rowData.getInt("termId"));
                } catch (JSONException e) {
                }
                try {
                    initialValues.put("name", rowData.getString("name"));
                } catch (JSONException e) {
                }
                try {
                    // The JSON key "description" feeds the summary column.
                    initialValues.put("summary", rowData.getString("description"));
                } catch (JSONException e) {
                }
                try {
                    initialValues.put("left", rowData.getInt("left"));
                } catch (JSONException e) {
                }
                try {
                    initialValues.put("right", rowData.getInt("right"));
                } catch (JSONException e) {
                }
                try {
                    initialValues.put("parent", rowData.getInt("parent"));
                } catch (JSONException e) {
                }
                try {
                    initialValues.put("sortOrder", rowData.getInt("sortOrder"));
                } catch (JSONException e) {
                }
                try {
                    initialValues.put("type", rowData.getString("type"));
                } catch (JSONException e) {
                }
                try {
                    Db.insert(TERMS_TABLE, null, initialValues);
                } catch (SQLException e) {
                }
        }
    }

	/**
	 * feedId is matched against the termId column, and every row with that value is removed.
	 * Returns true when at least one row was deleted.
	 */
	public boolean deleteTerm(int feedId) {

		int delete_feed_id = DB.delete(TERMS_TABLE, "termId=?", new String[] { String.valueOf(feedId) }); 
		return delete_feed_id > 0;
	}

	/**
	 * Returns the rows of one type in ascending sortOrder. The list is empty when nothing matches
	 * or the query throws SQLException. Indexes 0 to 6 follow the projection order, with no _id.
	 */
	public List<TaxonomyTerms> getTerms(String type) {
		ArrayList<TaxonomyTerms> termListing = new ArrayList<TaxonomyTerms>(); 
		try {
			Cursor c = DB.query(TERMS_TABLE, new String[] { "termId", "name", "summary", "left",
					"right", "parent", "sortOrder" }, 
					"type=?", new String[] { type }, null, null, "sortOrder"); 
			int numRows = c.getCount();
			if(c!=null)
				c.moveToFirst();
			// The cursor is read, then advanced, once per counted row, so the list keeps the
			// query's sortOrder.
			for (int i = 0; i < numRows; ++i) {
				TaxonomyTerms rowData = new TaxonomyTerms();
				rowData.termId = c.getInt(0);
				rowData.name = c.getString(1);
				rowData.summary = c.getString(2);
				rowData.left = c.getInt(3);
				rowData.right = c.getInt(4);
				rowData.parent = c.getInt(5);
				rowData.sortOrder = c.getInt(6);
				termListing.add( rowData );
				c.moveToNext();
			}
			if(c!=null)
				c.close();
		} catch (SQLException e) {
			Log.e("Db:", e.toString());
		}
		return termListing;
	}
	/**
	 * Same as getTerms(type), but restricted to one parent. type is bound as an argument while the
	 * int parent is spliced into the text; for example, parent 5 gives "type=? AND parent=5".
	 */
	public List<TaxonomyTerms> getTerms(String type, int parent) {
		ArrayList<TaxonomyTerms> termListing = new ArrayList<TaxonomyTerms>(); 
		try {
			Cursor c = DB.query(TERMS_TABLE, new String[] { "termId", "name", "summary", "left",
					"right", "parent", "sortOrder" }, 
					"type=? AND "+"parent"+"="+parent, new String[] { type }, null, null, "sortOrder"); 
			int numRows = c.getCount();
			if(c!=null)
				c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				TaxonomyTerms rowData = new TaxonomyTerms();
				rowData.termId = c.getInt(0);
				rowData.name = c.getString(1);
				rowData.summary = c.getString(2);
				rowData.left = c.getInt(3);
				rowData.right = c.getInt(4);
				rowData.parent = c.getInt(5);
				rowData.sortOrder = c.getInt(6);
				termListing.add( rowData );
				c.moveToNext();
			}
			if(c!=null)
				c.close();
		} catch (SQLException e) {
			Log.e("Db:", e.toString());
		}
		return termListing;
	}
	/**
	 * Returns an open cursor already moved to its first row, which the caller must close. It is
	 * null if the query throws. Because _id comes first, every term column sits one index higher
	 * than in getTerms.
	 */
	public Cursor getTermsCursor(String type,int parent) {
		Cursor c = null;
		try {
			c = DB.query(TERMS_TABLE, 
					new String[] { "_id", "termId", "name", "summary", "left",
					"right", "parent", "sortOrder" }, 
					"type=? AND " +"parent"+"="+parent, new String[] { type }, null, null, "sortOrder"); 
			if(c!=null)
				c.moveToFirst();
			} catch (SQLException e) {
				Log.e("Db:", e.toString());
			}
		return c;
	}
	/**
	 * Same as the overload above, with no parent filter.
	 */
	public Cursor getTermsCursor(String type) {
		Cursor c = null;
		try {
			c = DB.query(TERMS_TABLE, 
					new String[] { "_id", "termId", "name", "summary", "left",
									"right", "parent", "sortOrder" }, 
									"type=?", new String[] { type }, null, null, "sortOrder"); 
			if(c!=null)
				c.moveToFirst();
		} catch (SQLException e) {
			Log.e("Db:", e.toString());
		}
		return c;
	}
	
	/**
	 * Counts the rows whose parent equals the given id; true means the term has at least one
	 * child. COUNT(*) always yields one row, so getInt(0) is the count even when no child exists.
	 */
	public boolean checkTermChildExist(int parent) {
		
		int count=0;
		try {
			Cursor c = DB.query(TERMS_TABLE, new String[] { "COUNT(*)" }, 
									"parent"+"="+parent, null, null, null, null); 
			if(c!=null)
				c.moveToFirst();
			count = c.getInt(0);
			
			if(c!=null)
				c.close();
		} catch (SQLException e) {
			Log.e("Db:", e.toString());
		}
		return count!=0;
	}
	
	/**
	 * Selects all columns, so index 0 is _id and the term fields start at 1, unlike getTerms.
	 * Returns null when no row has that termId or the query throws.
	 */
	public TaxonomyTerms getTermDetails(int term_id) {
		TaxonomyTerms rowData = null;
		try {
			Cursor c = DB.query(TERMS_TABLE, new String[] { "*" }, 
					"termId"+"="+term_id, null, null, null, null); 
			int numRows = c.getCount();
			if(c!=null)
				c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				rowData = new TaxonomyTerms();
				rowData.termId = c.getInt(1);
				rowData.name = c.getString(2);
				rowData.summary = c.getString(3);
				rowData.left = c.getInt(4);
				rowData.right = c.getInt(5);
				rowData.parent = c.getInt(6);
				rowData.sortOrder = c.getInt(7);
			}
			if(c!=null)
				c.close();
		} catch (SQLException e) {
			Log.e("Db:", e.toString());
		}
		return rowData;
	}
	
	/**
	 * Counts the rows across all types. Returns 0 on SQLException.
	 */
	public int getTermsCount() {
		int count=0;
		try {
			Cursor c = DB.query(TERMS_TABLE, new String[] { "COUNT(*)" }, 
									null, null, null, null, null); 
			if(c!=null)
				c.moveToFirst();
			count = c.getInt(0);
			
			if(c!=null)
				c.close();
		} catch (SQLException e) {
			Log.e("Db:", e.toString());
		}
		return count;
	}

	// DB Class to create sqlite DB 
	private static class DatabaseHelper extends SQLiteOpenHelper { 
		DatabaseHelper(Context context) { 
			super(context, DATABASE_NAME, null, DATABASE_VERSION); 
		} 
		@Override 
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_TERMS);
			Log.i("Creating:","Creating database again");
		} 
		@Override 
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int 
				newVersion) {
			// Any version change discards all stored terms and leaves an empty table. The terms
			// come back only through later inserts.
			db.execSQL("DROP TABLE IF EXISTS "+TERMS_TABLE); 
			onCreate(db); 
		} 
	}
}
