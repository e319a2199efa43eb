/*
 * Drives the Blogs tab from start to finish under Robolectric. It picks a blog row, checks that
 * BlogDetail fills its HTML template, then uses the same detail screen's menu to open comments and
 * to share. It finally pages the listing and rebuilds the detail as if in a fresh process. All
 * steps share one BlogListing and one BlogDetail, so order matters: the detail must be open before
 * its menu items are clicked, and load-more runs last so the row position found earlier still
 * points at the same blog.
 */
package fli069.com.mumbaikar.blogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.common.CommentsListing;

import host.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlogsTest {

	@Test
	public void blogRowOpensFilledTemplateCommentsAndShare() {
		Mumbaikar home = App.start();
		// Index 3 must be the Blogs tab, or the cast on the next line fails because another
		// activity is current.
		home.getTabHost().setCurrentTab(3);
		BlogListing blogs = (BlogListing) home.getLocalActivityManager().getCurrentActivity();
		String shown = App.text(home);
		assertTrue(shown, shown.contains("What the mills left behind") && shown.contains("Monsoon-proof your commute"));

		ListView list = blogs.getListView();
		// The adapter holds row titles as strings, so the row is found by title; an absent title
		// gives -1 and getChildAt would return null.
		int row = ((ArrayAdapter<String>) blogs.getListAdapter()).getPosition("Ten snacks to eat on one street");
		list.performItemClick(list.getChildAt(row), row, row);
		BlogDetail detail = App.follow(blogs, BlogDetail.class);
		String page = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadData().data;
		assertTrue(page, page.contains("<h1>Ten snacks to eat on one street</h1>"));
		assertTrue(page, page.contains("<b>Meera Example</b> Wed, 09 Dec 2026 10:00"));
		assertTrue(page, page.contains("On Food, Neighbourhoods"));
		assertTrue(page, page.contains("<p>We started at six with pav bhaji"));

		// Menu.FIRST + 2 is the item the next line expects to start CommentsListing.
		shadowOf(detail).clickMenuItem(Menu.FIRST + 2);
		String comments = App.text(App.follow(detail, CommentsListing.class));
		assertTrue(comments, comments.contains("Ten snacks to eat on one street") && comments.contains("Kiran Placeholder"));

		shadowOf(detail).clickMenuItem(Menu.FIRST + 7);
		// Share goes through a chooser, so the real ACTION_SEND intent is carried in the chooser's
		// EXTRA_INTENT extra.
		Intent chooser = App.nextStarted(detail);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Ten snacks to eat on one street http://www.cityportal.example/en/blog/4001.html",
				send.getStringExtra(Intent.EXTRA_TEXT));

		// One load-more must bring the adapter to 23 rows and remove the footer button from the
		// list.
		blogs.findViewById(R.id.loadMoreButton).performClick();
		assertEquals(23, blogs.getListAdapter().getCount());
		assertEquals(0, list.getFooterViewsCount());

		// The detail is rebuilt as if its process had been killed, with the keys contentDetails
		// and contentId passed along, and must still show the same title.
		detail = App.restoredInNewProcess(detail, "contentDetails", "contentId");
		page = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadData().data;
		assertTrue(page, page.contains("<h1>Ten snacks to eat on one street</h1>"));
	}
}
