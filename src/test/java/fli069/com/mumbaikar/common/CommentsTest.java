/*
 * Covers the comments screen reached from a blog's menu and from detail pages. It tests listing
 * one content's comments, the login dialog that guards posting, writing in CommentPost, opening a
 * single comment as a templated page, and the offline case. Posting depends on state left by
 * earlier steps: after one successful login, the header's post button skips the dialog and starts
 * CommentPost directly. The static CommentsListing.settings field outlives each screen, which the
 * offline test clears. Helpers navigate from the Blogs tab, fill the login dialog and read the
 * HTML last loaded into a screen's WebView.
 */
package fli069.com.mumbaikar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.blogs.BlogDetail;
import fli069.com.mumbaikar.blogs.BlogListing;
import fli069.com.mumbaikar.directory.DirectoryDetail;
import fli069.com.mumbaikar.directory.DirectoryListing;

import host.App;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsTest {

	@Test
	public void loggedInCommentIsPostedAndTheListReloads() {
		CommentsListing comments = blogComments(App.start(), "Ten snacks to eat on one street");
		String shown = App.text(comments);
		// The header shows the content's title and then the post-a-comment row, before any
		// comment.
		assertTrue(shown, shown.contains("Ten snacks to eat on one street\nPost a comment\n"));
		assertTrue(shown, shown.contains("Kiran Placeholder\nYou missed the sugarcane juice stall at the corner!"));

		comments.findViewById(R.id.postComment).performClick();
		logIn(ShadowAlertDialog.getLatestAlertDialog(), "mumbai123");
		// Only an accepted login starts CommentPost; its intent is kept so the result can be fed
		// back later.
		Intent write = App.nextStarted(comments);
		CommentPost post = App.open(CommentPost.class, write);
		// The nanoTime suffix makes the text unique, so the check after reload cannot match a
		// comment left earlier.
		String text = "Tried the kulfi on your list " + System.nanoTime();
		((EditText) post.findViewById(R.id.commentText)).setText(text);
		post.findViewById(R.id.postComment).performClick();
		// A posted comment sets result code 1 and finishes CommentPost.
		assertEquals(1, shadowOf(post).getResultCode());
		assertTrue(post.isFinishing());

		// Handing result 1 back to the listing makes it reload, and the new comment appears under
		// the logged-in account's display name.
		shadowOf(comments).receiveResult(write, 1, null);
		shown = App.text(comments);
		assertTrue(shown, shown.contains("Asha Citizen\n" + text));
	}

	@Test
	public void refusedLoginStaysOnTheDialogAndAnEmptyCommentPostsNothing() {
		CommentsListing comments = blogComments(App.start(), "Monsoon-proof your commute");
		comments.findViewById(R.id.postComment).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		// A wrong password keeps the dialog open and shows its error row instead of starting
		// CommentPost.
		logIn(login, "wrong");
		View error = login.findViewById(R.id.errorMessage);
		// Shown means laid out on screen, which only the UI thread can ask for.
		assertTrue(App.waitFor(() -> error.getVisibility() == View.VISIBLE && error.getWidth() > 0));
		assertTrue(login.isShowing());
		assertNull(shadowOf(comments).getNextStartedActivity());

		// The same dialog then accepts the right password, so a retry needs no new dialog.
		logIn(login, "mumbai123");
		CommentPost post = App.open(CommentPost.class, App.nextStarted(comments));
		post.findViewById(R.id.postComment).performClick();
		// An empty comment only raises an alert; the result stays RESULT_CANCELED and the screen
		// stays open.
		assertEquals("Please write your comment.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(post).getResultCode());
		assertFalse(post.isFinishing());

		// Logged in now: the header goes straight to CommentPost.
		comments.findViewById(R.id.postComment).performClick();
		assertEquals(CommentPost.class.getName(), App.nextStarted(comments).getComponent().getClassName());
	}

	@Test
	public void offlineCommentsStillOfferTheLoginToPostAComment() {
		Mumbaikar home = App.start();
		CommentsListing.settings = null; // as in a new process, where no comments screen has run yet
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		CommentsListing comments = App.open(CommentsListing.class, new Intent(home, CommentsListing.class));
		// Even offline, the menu item must show the login dialog with its save button on screen.
		shadowOf(comments).clickMenuItem(Menu.FIRST + 2);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlgSaveAndClose).isShown());
	}

	@Test
	public void aCommentRowOpensReadMoreAndTheNextContentShowsOnlyItsOwn() {
		Mumbaikar home = App.start();
		CommentsListing comments = blogComments(home, "Ten snacks to eat on one street");
		App.text(comments);
		ListView list = comments.getListView();
		// The adapter holds author names; adding 1 skips the header row, which the ListView counts
		// but the adapter does not.
		int row = ((ArrayAdapter<String>) comments.getListAdapter()).getPosition("Kiran Placeholder") + 1;
		list.performItemClick(list.getChildAt(row), row, row);
		String page = shownPage(App.follow(comments, DetailWebView.class));
		assertTrue(page, page.contains("<h1>Ten snacks to eat on one street</h1>"));
		assertTrue(page, page.contains("<b>Kiran Placeholder</b> Wed, 09 Dec 2026 21:00"));
		assertTrue(page, page.contains("You missed the sugarcane juice stall at the corner!"));

		// Another content's comments must not carry rows over from the previous one.
		String other = App.text(blogComments(home, "What the mills left behind"));
		assertTrue(other, other.contains("What the mills left behind"));
		assertFalse(other, other.contains("Kiran Placeholder"));
	}

	@Test
	public void readMoreShowsTheRecordInTheTemplate() {
		Mumbaikar home = App.start();
		CategoryListing categories = (CategoryListing) home.getLocalActivityManager().getCurrentActivity();
		App.text(home);
		// Position 0 of the Directory categories is the all-of-category header.
		categories.getListView().performItemClick(null, 0, 0);
		DirectoryListing places = App.follow(categories, DirectoryListing.class);
		int row = ((ArrayAdapter<String>) places.getListAdapter()).getPosition("Sagar Kinara Hall & Restaurant") + 1;
		places.getListView().performItemClick(null, row, row);
		DirectoryDetail detail = App.follow(places, DirectoryDetail.class);

		detail.findViewById(R.id.readMore).performClick();
		String page = shownPage(App.follow(detail, DetailWebView.class));
		// The template HTML-escapes the title, so the ampersand appears as an entity.
		assertTrue(page, page.contains("<h1>Sagar Kinara Hall &amp; Restaurant</h1>"));
		// Directory records are bylined Mumbaikar in the template.
		assertTrue(page, page.contains("<b>Mumbaikar</b> Tue, 01 Dec 2026 10:00"));
		assertTrue(page, page.contains("A restored 1930s hall by the promenade"));
	}

	/** Opens the blog from the Blogs tab and its comments from the blog's menu. */
	private static CommentsListing blogComments(Mumbaikar home, String title) {
		home.getTabHost().setCurrentTab(3);
		BlogListing blogs = (BlogListing) home.getLocalActivityManager().getCurrentActivity();
		int row = ((ArrayAdapter<String>) blogs.getListAdapter()).getPosition(title);
		blogs.getListView().performItemClick(null, row, row);
		BlogDetail blog = App.follow(blogs, BlogDetail.class);
		shadowOf(blog).clickMenuItem(Menu.FIRST + 2);
		return App.follow(blog, CommentsListing.class);
	}

	/** Types the stand-in's account with this password into the login dialog and logs in. */
	private static void logIn(AlertDialog login, String password) {
		((EditText) login.findViewById(R.id.loginName)).setText("citizen@example.com");
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Pending UI work runs before the save click.
		App.idle();
		login.findViewById(R.id.dlgSaveAndClose).performClick();
	}

	private static String shownPage(Activity activity) {
		// getLastLoadData holds the HTML last passed to loadData, so this is the filled template.
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadData().data;
	}
}
