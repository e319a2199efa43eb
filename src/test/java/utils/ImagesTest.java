/*
 * Drives the picture screens through the app. A directory record's thumbnail opens
 * ImageGalleryView at that picture, the grid opens the gallery at the tapped cell, and
 * ImageGridGallery shows a chosen picture large in its switcher. Listings come either from
 * navigating the home screens or from the server's gallery array, assigned to the screens' static
 * galleryListing before they open. Loading is awaited by polling the width of the bitmap shown.
 * The cache is checked on disk through the MD5-named file.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.CategoryListing;
import fli069.com.mumbaikar.common.ImageGridGallery;
import fli069.com.mumbaikar.directory.DirectoryDetail;
import fli069.com.mumbaikar.directory.DirectoryListing;

import host.App;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import url.handlers.JsonHandler;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

	@Test
	public void galleryThumbnailOpensTheGalleryAndImagesAreCachedByMd5() throws Exception {
		DirectoryDetail detail = sagarKinara();
		detail.findViewById(R.id.thumb2).performClick();
		ImageGalleryView gallery = App.follow(detail, ImageGalleryView.class);
		Gallery images = (Gallery) gallery.findViewById(R.id.gallery);
		App.text(gallery);
		assertEquals(6, images.getCount());
		assertEquals(1, images.getSelectedItemPosition());
		// The picture arrives after the screen opens, so the test polls until the selected cell
		// shows an 800-pixel-wide bitmap.
		assertTrue(App.waitFor(() -> width(images.getSelectedView()) == 800));
		String url = ImageGalleryView.galleryListing.getJSONObject(1).getString("image");
		// The cache file is named by the URL's MD5 in uppercase hex plus ".png", in the app's
		// files directory.
		File cached = new File(gallery.getFilesDir(), md5(url) + ".png");
		assertTrue(cached.exists());

		// Opened again, the picture is on screen at once, from the cache.
		detail.findViewById(R.id.thumb2).performClick();
		ImageGalleryView again = App.follow(detail, ImageGalleryView.class);
		App.text(again);
		// No wait this time: the second screen must show the full picture right after opening,
		// which only a cached copy allows.
		assertEquals(800, width(((Gallery) again.findViewById(R.id.gallery)).getSelectedView()));
		// Read from the cache, the file is closed again.
		assertEquals(800, ImageLoader.getInstance(again).get(url).getWidth());
		// Checks that reading the picture from the cache left no descriptor of this process
		// pointing at the file.
		assertFalse(open(cached));
	}

	@Test
	public void gridOpensTheGalleryAtTheTappedPicture() throws Exception {
		Mumbaikar home = App.start();
		ImageGridView.galleryListing = gallery("1005");
		ImageGridView grid = App.open(ImageGridView.class, new Intent(home, ImageGridView.class));
		App.text(grid);
		GridView cells = (GridView) grid.findViewById(R.id.imageGrid);
		assertEquals(6, cells.getCount());
		assertTrue(App.waitFor(() -> width(cells.getChildAt(2)) > 0));
		// Both position and id are 2, so the click reaches the listener as the third cell.
		cells.performItemClick(cells.getChildAt(2), 2, 2);
		ImageGalleryView gallery = App.follow(grid, ImageGalleryView.class);
		App.text(gallery);
		assertEquals(2, ((Gallery) gallery.findViewById(R.id.gallery)).getSelectedItemPosition());
	}

	@Test
	public void gridGalleryShowsTheChosenPictureLarge() throws Exception {
		Mumbaikar home = App.start();
		ImageGridGallery.galleryListing = gallery("1005");
		ImageGridGallery viewer = App.open(ImageGridGallery.class,
				new Intent(home, ImageGridGallery.class).putExtra("pos", 3));
		App.text(viewer);
		assertEquals(3, ((Gallery) viewer.findViewById(R.id.gallery)).getSelectedItemPosition());
		ImageSwitcher large = (ImageSwitcher) viewer.findViewById(R.id.switcher);
		assertTrue(App.waitFor(() -> width(large.getCurrentView()) == 800));
	}

	private static DirectoryDetail sagarKinara() {
		Mumbaikar home = App.start();
		Activity categories = home.getLocalActivityManager().getCurrentActivity();
		App.text(home);
		((CategoryListing) categories).getListView().performItemClick(null, 0, 0);
		DirectoryListing list = App.follow(categories, DirectoryListing.class);
		// The ListView counts one row more than the adapter, so one is added. A name that is
		// absent gives getPosition -1, so row becomes 0.
		int row = ((ArrayAdapter<String>) list.getListAdapter()).getPosition("Sagar Kinara Hall & Restaurant") + 1;
		list.getListView().performItemClick(null, row, row);
		DirectoryDetail detail = App.follow(list, DirectoryDetail.class);
		App.text(detail);
		return detail;
	}

	/** The gallery listing of a record, as its detail screen reads it from the server. */
	private static JSONArray gallery(String contentId) throws Exception {
		return new JsonHandler().getHttpJson(Utils.getServerUrl("getDirectoryDetail", "cid=" + contentId))
				.getJSONArray("gallery");
	}

	/**
	 * Gives 0 unless the view is an ImageView showing a BitmapDrawable; a null view also gives 0,
	 * since instanceof is false for null.
	 */
	private static int width(View view) {
		Drawable shown = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
		return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
	}

	/** Whether this process holds the file open. */
	private static boolean open(File file) throws Exception {
		// On Linux each entry of /proc/self/fd is a symbolic link from one of this process's open
		// descriptors to its file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// toRealPath makes the cache path absolute and resolved, as the link targets are.
				// A descriptor whose link cannot be read, for example because it closed meanwhile,
				// is skipped.
				if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) {
					return true;
				}
			} catch (IOException e) {
			}
		}
		return false;
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// BigInteger(1, digest) reads the digest as positive, and %032X pads to 32 uppercase
		// digits, so leading zero bytes stay: a digest starting 0x0A gives a name starting "0A".
		return String.format("%032X", new BigInteger(1, digest));
	}

}
