/*
 * Loads remote images into ImageView and ImageSwitcher widgets, keeping a PNG copy of each on disk
 * under the MD5 of its URL. Each load call first checks that disk copy. On a miss it shows a
 * placeholder and calls queue, which drops any older request for the same widget and appends the
 * new one. loadNext runs at most one DownloadThread at a time, guarded by _busy. The thread
 * fetches, optionally shadows and stores the bitmap, then posts onLoad back through a Handler,
 * which updates the widget, clears _busy and starts the next request. All of this state lives in
 * the one shared instance returned by getInstance.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import fli069.com.mumbaikar.R;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class ImageLoader {
	
	/**
	 * Single shared instance, created lazily by getInstance and never replaced afterwards.
	 */
	private static ImageLoader _instance = null;
	private static Bitmap defaultImageBitMap;
	/**
	 * Overwritten by every getInstance call. The download thread reads it to build the cached file
	 * path for ImageSwitcher requests, so it holds whichever context called last.
	 */
	public static Context thisContext;
	/**
	 * Becomes the stored size of a Group when a queue call passes no width and height.
	 */
	int thumbWidth = 128;
	int thumbHeight = 128;
	
	/**
	 * Not synchronized: the null check and the creation assume all calls come from one thread.
	 */
	public static ImageLoader getInstance(Context cont) {
		if(_instance == null)
			_instance = new ImageLoader();
		
		thisContext = cont;
		return _instance;
	}
	
	private ImageLoader () 
	{
		_queue = new LinkedList<Group>();
		_busy		= false;
	}
	
	
	/**
	 * The placeholder is decoded and shadowed once at 60 by 60 and then kept in a static field, so
	 * every later call returns that same bitmap.
	 */
	private Bitmap getDefaultImageBitMap(Context context) {
		if(defaultImageBitMap == null)
		{
			defaultImageBitMap = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.thumbloading_large);
			defaultImageBitMap = ImageUtilities.createShadow(defaultImageBitMap, 60, 60);
		}
		return defaultImageBitMap;
	}
	
	/**
	 * Shares the static placeholder with the other overload. Whichever overload runs first fixes
	 * its size, and later width and height arguments have no effect.
	 */
	private Bitmap getDefaultImageBitMap(Context context, int width, int height) {
		if(defaultImageBitMap == null)
		{
			defaultImageBitMap = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.thumbloading_large);
			defaultImageBitMap = ImageUtilities.createShadow(defaultImageBitMap, width, height);
		}
		return defaultImageBitMap;
	}
	
	//Reads the cached image stored under the MD5 of the id
	public Bitmap get(String id) {
		String md5 = getMd5(id);
		return FileOperation._readImage(md5, "png");
	}
	
	public File getPath(String id, Context context) {
		String md5 = getMd5(id);
		
		return context.getFileStreamPath(md5+".png");
	}
	
	public String getMd5(String id) {

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes =  id.getBytes();
			md5.update(bytes, 0, bytes.length);
			BigInteger i = new BigInteger(1, md5.digest());
			// The digest is read as a positive BigInteger (signum 1) and printed as 32 uppercase
			// hex digits, zero-padded on the left. A digest whose first byte is 0x00 therefore
			// still yields a 32-character name starting "00" rather than a 30-character one.
			return String.format( "%1$032X", i );
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	public void load (Context context, ImageView image, String url) {
		load(context, image, url, false);
	}
	
	/**
	 * A cache hit sets the bitmap synchronously. On a miss the placeholder is shown at once and
	 * the download is queued without a shadow.
	 */
	public void load (Context context, ImageView image, String url, boolean cache) {

		Bitmap imgFromCache = get(url);
		if (imgFromCache != null) {
			if(image != null)
				image.setImageBitmap(imgFromCache);
		}
		else{	//No image present for this url in cache
			  //Load the default Bitmap into the image and start downloading in the background
			image.setImageBitmap(getDefaultImageBitMap(context));
			
			queue(image, url, cache, false);
		}
	}
	
	public void load (Context context, ImageView image, String url, boolean cache, boolean withShadow) {

		Bitmap imgFromCache = get(url);
		if (imgFromCache != null) {
			if(image != null)
				image.setImageBitmap(imgFromCache);
		}
		else{	//No image present for this url in cache
			  //Load the default Bitmap into the image and start downloading in the background
			image.setImageBitmap(getDefaultImageBitMap(context));
			
			queue(image, url, cache, withShadow);
		}
	}
	
	public void load (Context context, ImageView image, String url, boolean cache, boolean withShadow, int width, int height) {

		Bitmap imgFromCache = get(url);
		if (imgFromCache != null) {
			if(image != null)
				image.setImageBitmap(imgFromCache);
		}
		else{	//No image present for this url in cache
			  //Load the default Bitmap into the image and start downloading in the background
			image.setImageBitmap(getDefaultImageBitMap(context, width, height));
			
			queue(image, url, cache, withShadow, width, height);
		}
	}
	
	public void load (Context context, ImageView image, String url, boolean cache, boolean withShadow, int width, int height, Bitmap defaultImage) {

		Bitmap imgFromCache = get(url);
		if (imgFromCache != null) {
			if(image != null)
				image.setImageBitmap(imgFromCache);
		}
		else{	//No image present for this url in cache
			  //Load the default Bitmap into the image and start downloading in the background
			image.setImageBitmap(defaultImage);
			
			queue(image, url, cache, withShadow, width, height);
		}
	}
	
	public void load (Context context, ImageView image, String url, boolean cache, boolean withShadow, int width, int height, int defaultImageResource) {

		Bitmap imgFromCache = get(url);

		if (imgFromCache != null) {
			if(image != null)
				image.setImageBitmap(imgFromCache);
		}
		else{	//No image present for this url in cache
			  //Load the default Bitmap into the image and start downloading in the background
			image.setImageResource(defaultImageResource);
			
			queue(image, url, cache, withShadow, width, height);
		}
	}
	
	/**
	 * The placeholder is itself looked up by URL in the disk cache, so an image already downloaded
	 * for defaultImageUrl can stand in until the real one arrives.
	 */
	public void load (Context context, ImageView image, String url, boolean cache, boolean withShadow, int width, int height, String defaultImageUrl) {

		Bitmap imgFromCache = get(url);
		if (imgFromCache != null) {
			if(image != null)
				image.setImageBitmap(imgFromCache);
		}
		else{	//No image present for this url in cache
			  //Load the default Bitmap into the image and start downloading in the background
			
			//If default Url image is cached then set it into the image otherwise default one from the resource
			Bitmap defaultImgFromCache = get(defaultImageUrl);
			if(defaultImgFromCache != null)
			{
				image.setImageBitmap(defaultImgFromCache);
			}
			else
			{
				image.setImageBitmap(getDefaultImageBitMap(context, width, height));
			}
			
			queue(image, url, cache, withShadow, width, height);
		}
	}
	
	/**
	 * This ImageSwitcher variant only checks whether the cached file exists and passes its path to
	 * the switcher as a Uri, instead of decoding a bitmap here.
	 */
	public void load (Context context, ImageSwitcher imageSwitcher, String url, boolean cache, boolean withShadow, int width, int height, String defaultImageUrl) {

		File imageFilePath = getPath(url, context);
		
		if(imageFilePath.exists()) {
			
			if(imageSwitcher != null)
			{
				Uri fileUri = Uri.parse(imageFilePath.toString());
				imageSwitcher.setImageURI(fileUri);
			}
		}
		else{	//No image present for this url in cache
			  //Load the default image into the imageSwitcher and start downloading in the background
			File defaultImgPathFromCache = getPath(defaultImageUrl, context);
			if(defaultImgPathFromCache.exists())
			{
				Uri defaultFileUri = Uri.parse(defaultImgPathFromCache.toString());
				imageSwitcher.setImageURI(defaultFileUri);
			}
			else
			{
				imageSwitcher.setImageResource(R.drawable.thumbloading_large);
			}
			
			queue(imageSwitcher, url, cache, withShadow, width, height);
		}
	}
	
	/**
	 * Removes at most one earlier request for the same ImageView, or for the same URL when no view
	 * is given, so a view reused for a new URL gets only its latest image. The new request goes to
	 * the tail, and loadNext starts it if nothing is downloading.
	 */
	public void queue (ImageView image, String url, boolean cache, boolean withShadow) {
		Iterator<Group> itr = _queue.iterator();	
		if (image != null) {
		while (itr.hasNext()) {
				if (image.equals(itr.next().image)) {
					itr.remove();
					break;
				}
			}	
		}
		else if (url != null) {
			while (itr.hasNext()) {
				if (itr.next().url.equals(url)) {
					itr.remove();
					break;
				}
			}
		}
		_queue.add(new Group(image, url, null, cache, withShadow));
		loadNext();
	}
	
	/**
	 * Follows the same replacement rule as the four-argument overload, but the Group records the
	 * requested width and height.
	 */
	public void queue (ImageView image, String url, boolean cache, boolean withShadow, int width, int height) {
		Iterator<Group> itr = _queue.iterator();
		if (image != null) {
		while (itr.hasNext()) {
					if (image.equals(itr.next().image)) {
						itr.remove();
						break;
					}
				}	
			}
			else if (url != null) {
				while (itr.hasNext()) {
					if (itr.next().url.equals(url)) {
						itr.remove();
						break;
					}
				}
			}
			_queue.add(new Group(image, url, null, cache, withShadow, width, height));
			loadNext();
	}
		
	/**
	 * Matches earlier requests by ImageSwitcher. The Group built here sets imageSwitcherUsed,
	 * which makes the thread record a file Uri and makes onLoad update the switcher.
	 */
	public void queue (ImageSwitcher imageSwitcher, String url, boolean cache, boolean withShadow, int width, int height) {
		
		Iterator<Group> itr = _queue.iterator();
		if (imageSwitcher != null) {
		while (itr.hasNext()) {
					if (imageSwitcher.equals(itr.next().imageSwitcher)) {
						itr.remove();
						break;
					}
				}	
			}
			else if (url != null) {
				while (itr.hasNext()) {
					if (itr.next().url.equals(url)) {
						itr.remove();
						break;
					}
				}
			}
			_queue.add(new Group(imageSwitcher, url, null, cache, withShadow, width, height));
			loadNext();
	}
		
	/**
	 * Replaces the list rather than emptying it. A download already running is not affected, and
	 * its onLoad still calls loadNext on the new, empty queue.
	 */
	public void clearQueue () {
		_queue = new LinkedList<Group>();
	}
	
	public void clearCache () {
	}
	
	/**
	 * Dropping _thread makes the pending onLoad skip the widget update, yet onLoad still clears
	 * _busy, so later requests can start.
	 */
	public void cancel () {
		
		clearQueue();
		if (_thread != null) {
			_thread.disconnect();
			_thread = null;
		}
	}
	
	/**
	 * onLoad shows this when a download ends with no bitmap. While it is null, the placeholder
	 * stays in place on failure.
	 */
	public void setMissingBitmap (Bitmap b) {
		
		_missing = b;
	}
	
	
	private Queue<Group> _queue;
	private Bitmap _missing;
	/**
	 * True from the moment loadNext takes a request until onLoad runs, which keeps downloads to
	 * one at a time.
	 */
	private boolean _busy;
	private DownloadThread _thread;
	
	
	private class DownloadThread extends Thread {
		
		private HttpURLConnection _conn;
		public  Group group;
		
		/**
		 * The Handler is created in the constructor, so it is bound to the looper of the thread
		 * that called loadNext. onLoad therefore runs there, not on the download thread.
		 */
		final Handler 	threadHandler 	= new Handler(); 
		final Runnable 	threadCallback 	= new Runnable() { 
			public void run() { 
				onLoad();
			} 
		}; 
		
		public DownloadThread (Group group) 
		{
			this.group = group;
		}
		
		public void run () { //run download thread
			
			InputStream 		in		= null;
			_conn						= null;
			
			try {

				// Any exception from here on lands in the empty catch, leaving group.bitmap null
				// unless decoding had already succeeded. onLoad treats a null bitmap as missing.
				_conn 			= (HttpURLConnection) new URL (group.url).openConnection();
				_conn.setDoInput(true);
				_conn.connect();
				
				in = _conn.getInputStream();
				group.bitmap = BitmapFactory.decodeStream(in);			
				in.close();
				_conn.disconnect();
				
				//Add the shadow
				if(group.withShadow)
					group.bitmap = ImageUtilities.createShadow(group.bitmap, group.width, group.height);
				
				// store the image to the file system
				String md5Filename = getMd5(group.url);
				FileOperation._writeImage(md5Filename, group.bitmap, "png");
				
				if(group.imageSwitcherUsed)
				{
					File imageFilePath = getPath(group.url, thisContext);
					group.imagePath = Uri.parse(imageFilePath.toString());
				}
				
				in = null;
				_conn = null;
			} 
			catch (Exception e)
			{
			}
			
			if (in != null) {
				try {
					in.close();
				} 
				catch (Exception e) {}
			}
			
			disconnect();
			_conn		= null;
			
			// Posted after both success and caught exceptions, so onLoad gets the chance to
			// release _busy.
			threadHandler.post(threadCallback); //we are done loading
		}
		
		public void disconnect () {
			
			if (_conn != null)
				_conn.disconnect();
		}
	}
	
	
	//Class for individual downloads
	private class Group {
		
		public ImageView image    = null;
		public ImageSwitcher imageSwitcher    = null;
		public String 	 url      = null;
		public Bitmap	 bitmap   = null;
		public Uri	 imagePath   = null;
		/**
		 * Takes the outer instance's thumbWidth (128) when the five-argument constructor is used.
		 */
		public int width 			= thumbWidth;				//Size the image is stored at; defaults to the thumbnail size
		public int height 			= thumbHeight;
		public boolean imageSwitcherUsed		= false;
		public boolean withShadow	= false;
		
		public Group (ImageView image, String url, Bitmap bitmap, boolean cache, boolean withShadow) {
			this.image = image;
			this.url = url;
			this.bitmap = bitmap;
			this.withShadow = withShadow;
		}
		public Group (ImageView image, String url, Bitmap bitmap, boolean cache, boolean withShadow, int thumbWidth, int thumbHeight) {
			this.image = image;
			this.url = url;
			this.bitmap = bitmap;
			this.withShadow = withShadow;
			width = thumbWidth;
			height = thumbHeight;
		}
		
		public Group (ImageSwitcher imageSwitcher, String url, Bitmap bitmap, boolean cache, boolean withShadow, int thumbWidth, int thumbHeight) {
			
			this.imageSwitcher = imageSwitcher;
			this.url = url;
			this.bitmap = bitmap;
			this.withShadow = withShadow;
			width = thumbWidth;
			height = thumbHeight;
			imageSwitcherUsed = true;
		}
	} //Group
	
	
	/**
	 * The cache is checked again because an earlier download may already have stored this URL. A
	 * hit is applied at once, to an ImageView target only, and the next request follows by
	 * recursion.
	 */
	private void loadNext () {
		Iterator<Group> itr = _queue.iterator();

		if (_busy || !itr.hasNext()) return;
		
		_busy		= true;
		Group group	= itr.next();
		itr.remove();
		
		Bitmap imgFromCache = get(group.url);
		if (imgFromCache != null) {
			if(group.image != null)
				group.image.setImageBitmap(imgFromCache);

			_busy = false;
			loadNext();
		}
		else {
			_thread	= new DownloadThread(group);
			_thread.start();
		}
	}

	private void onLoad() {
		if (_thread != null) 
		{
			// Reads the group from _thread, which works because _busy allows only one thread at a
			// time. After cancel, _thread is null and no widget is touched.
			Group group	= _thread.group;
			if(group.imageSwitcherUsed)
			{
				// For switchers the image is shown from the stored file Uri, not from the bitmap
				// in memory.
				if (group.bitmap != null)
				{
					if(group.imageSwitcher != null)
					{
						group.imageSwitcher.setImageURI(group.imagePath);
					}
				}
				else if(_missing != null && group.imageSwitcher != null)
				{
					group.imageSwitcher.setImageDrawable(new BitmapDrawable(group.imageSwitcher.getResources(), _missing));
				}
			}
			else
			{
				if (group.bitmap != null)
				{	
					if(group.image != null)
						group.image.setImageBitmap(group.bitmap);
				}
				else if(_missing != null && group.image != null)
				{
					group.image.setImageBitmap(_missing);
				}
			}
		}

		_thread	= null;
		_busy	= false;
		loadNext();
	}
}
