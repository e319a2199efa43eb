/*
 * Saves and loads bitmaps in the app's private files directory, and measures or deletes the app's
 * cache, files and databases directories. A lazily built singleton holds the application context
 * taken from Splash.me, so Splash.me must be set before the first call. Every static method
 * reaches that context through getInstance. Size totals build up in the static dirSize, which
 * _getCacheSize resets before summing.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import fli069.com.mumbaikar.Splash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileOperation {
	private static FileOperation _instance=null;

	public static FileOperation getInstance() {
		if (_instance == null) {
			_instance = new FileOperation();
		}
		return _instance;
	}

	private Context context;
	private FileOperation() {
		context = Splash.me.getApplicationContext();
	}
	/**
	 * A null type becomes "png", and "."+type is appended; for example, "logo" with null becomes
	 * "logo.png". Only "png" and "jpg" are compressed, at quality 95. Any other type still opens,
	 * and so creates, the file but writes nothing and returns 0. Returns 1 only when compress
	 * succeeds.
	 */
	public static int _writeImage(String filename, Bitmap image, String type) {
		boolean isOk = false;
		if(type == null)
			type = "png";
		FileOutputStream fOut = null;
		try {
			filename += "." + type;
			fOut = getInstance().context.openFileOutput(filename, Context.MODE_PRIVATE);
			if(type.equals("png")) {
				isOk = image.compress(Bitmap.CompressFormat.PNG, 95, fOut);
			}
			else if(type.equals("jpg")) {
				isOk = image.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
			}
		}
		catch(IOException eio) {
			Log.e("IOError", eio.toString(), eio);
		}
		catch(IllegalArgumentException ei) {
			Log.e("IllegalArg", ei.toString());
		}
		catch(NullPointerException en) {
			Log.e("NullPointer", en.toString(), en);
		}
		finally {
			if(fOut != null) {
				try {
					fOut.close();
				}
				catch(IOException eio1) {
					Log.e("IOError", eio1.toString(), eio1);
				}
			}
		}
		return isOk?1:0;
	}
	/**
	 * Builds the name the same way as _writeImage. Returns null when the file does not exist, or
	 * when decodeStream cannot decode its bytes.
	 */
	public static Bitmap _readImage(String filename, String type) {
		Bitmap img = null;
		try {
			if(type == null)
				type = "png";
			filename += "." + type;
			InputStream istr = getInstance().context.openFileInput(filename);
			img = BitmapFactory.decodeStream(istr, null, null);
			istr.close();
		}
		catch (FileNotFoundException fe) {
			return null;
		}
		catch (IOException eio) {
			Log.e("IOError", eio.toString(), eio);
		}
		return img;
	}
	
	
	public static long _getCacheSize() {
		dirSize = 0;
		File cacheFolder = getInstance().context.getCacheDir();
		// An empty name reaches the files directory itself; the databases one is under dataDir.
		File filesFolder = getInstance().context.getFileStreamPath("");
		File databasesFolder = new File(getInstance().context.getApplicationInfo().dataDir, "databases");
		if(cacheFolder!=null){
			getDirSize(cacheFolder);
			getDirSize(filesFolder);
			getDirSize(databasesFolder);
		}
		return dirSize;
	}
	
	/**
	 * A shared accumulator. Calling getDirSize directly adds to whatever total is left from
	 * earlier calls.
	 */
	private static long dirSize = 0;
	/**
	 * Adds only the lengths of the direct children. Files inside subdirectories are not counted.
	 */
	public static void getDirSize(File dir) {
		
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++)
				dirSize += new File(dir, children[i]).length();
		}
	}
	
	/**
	 * Deletes depth-first, so each directory is empty before its own delete. It stops at the first
	 * failure and returns false, leaving the remaining entries. A plain file is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
					return false;
			}
		}
		return dir.delete();
	}
	
	/**
	 * Removes the cache and files directories themselves, not just their contents, which also
	 * deletes every image written by _writeImage.
	 */
	public static void clearCache() {

		File cacheFolder = getInstance().context.getCacheDir();
		File filesFolder = getInstance().context.getFileStreamPath("");
		deleteDir(cacheFolder);
		deleteDir(filesFolder);
	}
	
	public static void clearDb(){
		File folder = new File(getInstance().context.getApplicationInfo().dataDir, "databases");
		deleteDir(folder);
	}
	
}
