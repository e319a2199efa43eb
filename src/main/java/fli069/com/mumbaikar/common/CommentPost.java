/*
 * Posts a comment on the content whose id CommentsListing left in the static contentId, using the
 * login name and password stored in shared preferences. postComment builds the form and sends it
 * through HttpRequest. It finishes with result 1 only when the reply's "hash" equals a value
 * computed locally from the same fields. An empty text box, any mismatch or any exception shows an
 * error dialog and keeps the screen open.
 */
package fli069.com.mumbaikar.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import url.handlers.HttpData;
import url.handlers.HttpRequest;

import utils.Utils;

/**
 * Writes and posts a comment on the content CommentsListing set in contentId. A post the server
 * confirms sets result 1, which makes CommentsListing reload.
 */
public class CommentPost extends Activity {
	
	public static final String PREFS_NAME = "MumbaikarPrefs";
	/**
	 * Static, so it must be set before this activity starts; it is sent as "contentId" and goes
	 * into both hash strings.
	 */
	public static String contentId = null;
	
	private static final int HOME = Menu.FIRST;
	private static final int SETTINGS = Menu.FIRST + 1;
	
	private EditText commentTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleAndContentView();
		
		if(Utils.isApplicationBlocked()){
			Utils.buildAlertMessageTestModeExpired(this);
		}else{
			commentTextView = (EditText) findViewById(R.id.commentText);
			Button postCommentButton = (Button) findViewById(R.id.postComment);
			postCommentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					postComment();
				}
			});
		}
	}
	
	private void postComment(){
		String comment = commentTextView.getText().toString();
		
		// Only a completely empty box is rejected; text made only of spaces is still sent.
		if(comment.equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error").setMessage("Please write your comment.")
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			});
			builder.create().show();
			return;
		}
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Missing preferences default to empty strings, which are still sent and hashed.
		String email = settings.getString("loginName", "");
		String password = settings.getString("password", "");
		
		try {
			Map postData = new HashMap();
			postData.put("email", email);
			postData.put("password", Utils.md5(password));
			postData.put("contentId", contentId);
			postData.put("comment", comment);
			
			// The expected reply and the request hash join the same fields with "-" and differ
			// only in their leading word. The server must therefore answer with the md5 of the
			// POSTSUCCESS string for this exact email, password, content id and comment.
			String successCodeShouldBe = Utils.md5("POSTSUCCESS-" + email + "-" + Utils.md5(password) + "-" + contentId + "-" + comment);
			String hashCode = Utils.md5("POSTCOMMENT-" + email + "-" + Utils.md5(password) + "-" + contentId + "-" + comment);
			postData.put("hashCode", hashCode);
			
			HttpData httpData = HttpRequest.postRequest(new DefaultHttpClient(), Utils.getServerUrl("postComment"), postData);
			JSONObject returnData = new JSONObject(httpData.data);
			
			// A reply without a "hash" key throws JSONException, which lands in the catch and then
			// in the error dialog below.
			if(successCodeShouldBe.equals(returnData.getString("hash"))){
				setResult(1);
				finish();
				return;
			}
		} catch (Exception e) {
			Log.i("Debug", "Error occurred: " + e.getMessage());
		}
		
		// Reached after any mismatch or exception, because only a confirmed post returns early.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Comment post error").setMessage("Error while posting the comment.")
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		});
		builder.create().show();
	}
	
	public void setTitleAndContentView(){
		// Android requires the custom title to be requested before setContentView and set after
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.post_comment);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		setTitleSearchHandler();
	}
	
	public void setTitleSearchHandler(){
		ImageView seachIcon = (ImageView) findViewById(R.id.headerSearch);
		// A title layout without the icon leaves no click handler to set.
		if(seachIcon != null){
			seachIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					onSearchRequested();
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, HOME, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
		
		if(!Utils.isApplicationBlocked()){
			menu.add(0, SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_settings);
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case HOME:
				startActivity(new Intent().setClass(this, Mumbaikar.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				return true;
			case SETTINGS:
				startActivity(new Intent().setClass(this, AppSettings.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
