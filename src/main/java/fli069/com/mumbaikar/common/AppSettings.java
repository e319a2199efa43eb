/*
 * Settings screen that shows four rows (account, search filter, cache, image quality) and opens a
 * dialog for each; every dialog reads and writes one shared preferences file. onCreate must run
 * first: it stores the activity in the static context and opens the static preferences, which the
 * static dialog method and the nested view classes read. The dialogs' custom view classes fill
 * static checkbox and edit-text fields when they are built, and the Save handlers read those same
 * fields later. The account dialog is kept in a static field so that buttons inside its own view
 * can close it.
 */
package fli069.com.mumbaikar.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fli069.com.mumbaikar.R;

import utils.FileOperation;
import utils.Utils;

public class AppSettings extends Activity {
	/**
	 * Every read and write on this screen goes through the preferences opened under this name in
	 * onCreate.
	 */
	public static final String PREFS_NAME = "MumbaikarPrefs";
	/**
	 * These static view fields are reassigned whenever loadPrefList runs or a dialog view is
	 * constructed, so they always point at the most recently built views.
	 */
	public static View accountSettingView, searchSettingView, cacheSettingsView, imageQualitySettingsView;
	public static EditText loginNameView, passwordView;
	public static CheckBox chkSearchDirectoryView, chkSearchEventsView, chkSearchIncidentsView, chkSearchBlogsView;
	public static SharedPreferences settings;

	/**
	 * Set in onCreate and used by the static search dialog builder and the account dialog builder;
	 * it is null until onCreate has run.
	 */
	private static Context meContext;
	private PopupWindow Popup;
	/**
	 * Holds only the account dialog so that the logout, save and close handlers in
	 * setAccountDetailsDialogView can cancel it.
	 */
	private static AlertDialog alertDialog;

	/**
	 * These strings are shown in the list and are also the exact values stored under
	 * "imageQuality", so a saved value is matched back to its index by string equality.
	 */
	private CharSequence[] imageQualityChoices = {"Low (480x320)", "Medium (800x600)", "High (1024x768)"};
	/**
	 * Holds the selection that is pending until Save is pressed; Close leaves the stored
	 * preference unchanged.
	 */
	private String qualityChoice = "Medium (800x600)";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		meContext = this;
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Builds the layout before the blocked check, so the alert in the blocked case appears
		// over the settings screen.
		setTitleAndContentView();
		
		// When the application is blocked, loadPrefList is skipped, so no row gets a click
		// listener and the cache size and account summary keep their layout text.
		if (Utils.isApplicationBlocked()) {
			Utils.buildAlertMessageTestModeExpired(this);
		} else {
			loadPrefList();
		}
	}
	
	
	private void loadPrefList() {
		((TextView) findViewById(R.id.cacheSize)).setText(Utils.getSize(FileOperation._getCacheSize()));

		// Missing keys read as empty strings; the user counts as logged in only when both values
		// are non-empty.
		String loginName = settings.getString("loginName", "");
		String password = settings.getString("password", "");
		
		// For example, a saved name with an empty password takes the else branch and shows the
		// login prompt.
		if (!"".equals(loginName) && !"".equals(password)) {
			((TextView) findViewById(R.id.accountSummery)).setText("You are logged in. Click here to logout");
		} else {
			((TextView) findViewById(R.id.accountSummery)).setText("Click here to login to your mumbaikar.com account");
		}
		
		accountSettingView = findViewById(R.id.accountSettings);
		accountSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadAccountPopupDialog();
			}
		});
		
		searchSettingView = findViewById(R.id.searchSettings);
		searchSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadSearchPopupDialog();
			}
		});

		cacheSettingsView  = findViewById(R.id.cacheSettings);
		cacheSettingsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadClearCacheConfirmDialog();
			}
		});

		imageQualitySettingsView  = findViewById(R.id.imageQualitySettings);
		imageQualitySettingsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadImageQualityPopupDialog();
			}
		});
	}

	private void loadPopup() {		
		Popup = new PopupWindow(new setSearchFilterDialogView(meContext), 400, 400, true);
		Popup.setAnimationStyle(android.R.style.Animation_Dialog); 
		Popup.setOutsideTouchable(false);
		Popup.showAtLocation((View) findViewById(R.id.accountSettings), Gravity.CENTER, 0, 0);
	}

	public boolean loadAccountPopupDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(meContext);
		builder.setTitle("Login details");
		// The view constructor reads the saved credentials and inflates either the logout layout
		// or the login layout.
		builder.setView(new setAccountDetailsDialogView(meContext));
		// Assigned to the static field before show so that the handlers built inside the view can
		// cancel this dialog.
		alertDialog = builder.create();
		alertDialog.show();
		
		return true;
	}

	public boolean loadClearCacheConfirmDialog() {
		
		AlertDialog.Builder builder  = new AlertDialog.Builder(this);
		builder.setMessage("Do you really wish to clear the cache?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // empty cache
		            	FileOperation.clearCache();
						// After the files are cleared, "clearDb" is set to true in the preferences
						// for whatever code reads that flag.
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("clearDb", true);
						// Refreshes the size label from FileOperation; it does not depend on the
						// commit that follows.
						resetCacheSettingsView();
						editor.commit();      
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		
		return true;
	}

	/**
	 * Recomputes the cache size text so the row reflects the cache right after clearing.
	 */
	public void resetCacheSettingsView() {
		((TextView) findViewById(R.id.cacheSize)).setText(Utils.getSize(FileOperation._getCacheSize()));
		cacheSettingsView.invalidate();
	}

	/**
	 * Static, so it depends on meContext and settings having been set by onCreate.
	 */
	public static boolean loadSearchPopupDialog() {
		AlertDialog.Builder builder  = new AlertDialog.Builder(meContext);
		builder.setTitle("Search For");
		// Building this view reassigns the four static checkbox fields that the Save handler below
		// reads.
		builder.setView(new setSearchFilterDialogView(meContext));
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("searchDirectory", chkSearchDirectoryView.isChecked());
				editor.putBoolean("searchEvents", chkSearchEventsView.isChecked());
				editor.putBoolean("searchIncidents", chkSearchIncidentsView.isChecked());
				editor.putBoolean("searchBlogs", chkSearchBlogsView.isChecked());
				editor.commit();      
			}
		});

		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		return true;
	}
	
	public boolean loadImageQualityPopupDialog() {
		// Falls back to index 0 when the saved string matches no choice; with nothing saved the
		// default "Medium (800x600)" matches index 1.
		int selectedQuality =  0;
		
		String imageQuality = settings.getString("imageQuality", "Medium (800x600)");
		
		for(int i=0; i < imageQualityChoices.length; i++) {
			if(imageQuality.equals(imageQualityChoices[i])) {
				selectedQuality = i;
			}	
		}		
		// Resets the pending choice to the saved value, so pressing Save without touching the list
		// writes the same value back.
		qualityChoice = (String) imageQualityChoices[selectedQuality];
		AlertDialog.Builder builder  = new AlertDialog.Builder(meContext);
		builder.setTitle("Pick image quality");
		
		builder.setSingleChoiceItems(imageQualityChoices, selectedQuality, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    		// Only records the tapped item; nothing is persisted until Save.
		    		qualityChoice = (String) imageQualityChoices[item];
		    }
		});
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("imageQuality", qualityChoice);
				editor.commit();      
			}
		});
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();		
		
		return true;
	}

	/**
	 * An inner, non-static class, so its handlers can call resetAccountSettingsView on the
	 * enclosing activity.
	 */
	public class setAccountDetailsDialogView extends RelativeLayout{
		 public setAccountDetailsDialogView(Context context){
			 super(context);
			 
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			String loginName = settings.getString("loginName", "");
			String password = settings.getString("password", "");
	
			// Uses the same logged-in test as loadPrefList: both saved values must be non-empty.
			if (!"".equals(loginName) && !"".equals(password)) {
				View layout = inflater.inflate(R.layout.dlg_account_logout_settings, this);
				
				((TextView) findViewById(R.id.logedInAs)).setText("Logged in as "+ loginName);
				
				TextView logoutView = (TextView) layout.findViewById(R.id.dlgLogout);
				logoutView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { 
						SharedPreferences.Editor editor = settings.edit();
						// Logging out writes empty strings, which is exactly the state the
						// logged-in test treats as logged out.
						editor.putString("loginName", "");
						editor.putString("password", "");
						editor.commit();    
						resetAccountSettingsView("Click here to login to your mumbaikar.com account");
						alertDialog.cancel();
					}
				});

				TextView closeView = (TextView) layout.findViewById(R.id.dlgClose);
				closeView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { 
						alertDialog.cancel();
					}
				});

			} else {
				 View layout = inflater.inflate(R.layout.dlg_account_login_settings, this);
	
				loginNameView = (EditText) layout.findViewById(R.id.loginName);
				passwordView = (EditText) layout.findViewById(R.id.password);
	
				// Prefills the fields with the saved values; in this branch at least one of them
				// is empty.
				loginNameView.setText(loginName);
				passwordView.setText(password);
				
				TextView saveAndCloseView = (TextView) layout.findViewById(R.id.dlgSaveAndClose);
				saveAndCloseView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { 
						SharedPreferences.Editor editor = settings.edit();
						String loginName = loginNameView.getText().toString();
						String password = passwordView.getText().toString();
						// Both fields must be non-empty before the credentials are checked;
						// otherwise nothing is saved.
						if (!(loginName == null || "".equals(loginName) || password == null || "".equals(password))) {
							// Credentials are stored only when Utils.checkAccountInfo accepts
							// them; on rejection the preferences are left unchanged.
							if (Utils.checkAccountInfo(loginName, password)) {
								editor.putString("loginName", loginName);
								editor.putString("password", password);
								editor.commit();     
								resetAccountSettingsView("You are logged in. Click here to logout");
								alertDialog.cancel();
							} else {
								// On failure the dialog still closes and the summary row shows the
								// error instead of the login prompt.
								resetAccountSettingsView("Invalid credentials");
								alertDialog.cancel();
							}
						} else {
							resetAccountSettingsView("Invalid credentials");
							alertDialog.cancel();
						}					
					}
				});

				TextView closeView = (TextView) layout.findViewById(R.id.dlgClose);
				closeView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { 
						alertDialog.cancel();
					}
				});
				
			}
			 
		 }
	}

	/**
	 * Replaces the account summary text and invalidates the row so the new text is drawn.
	 */
	public void resetAccountSettingsView(String message) {
		((TextView) findViewById(R.id.accountSummery)).setText(message);
		accountSettingView.invalidate();
	}

	/**
	 * A static class, so it reaches only the static settings and checkbox fields.
	 */
	public static class setSearchFilterDialogView extends RelativeLayout{
		 public setSearchFilterDialogView(Context context){
			 super(context);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dlg_search_settings, this);
			
			chkSearchDirectoryView = (CheckBox) layout.findViewById(R.id.chk_search_directory);
			chkSearchEventsView = (CheckBox) layout.findViewById(R.id.chk_search_events);
			chkSearchIncidentsView = (CheckBox) layout.findViewById(R.id.chk_search_incidents);
			chkSearchBlogsView = (CheckBox) layout.findViewById(R.id.chk_search_blogs);
		
			// Each category defaults to checked, so every category is searched until the user
			// saves otherwise.
			chkSearchDirectoryView.setChecked(settings.getBoolean("searchDirectory", true));
			chkSearchEventsView.setChecked(settings.getBoolean("searchEvents", true));
			chkSearchIncidentsView.setChecked(settings.getBoolean("searchIncidents", true));
			chkSearchBlogsView.setChecked(settings.getBoolean("searchBlogs", true));
		 }
	}
	
	
	// Title related event handlers starts
	public void setTitleSearchHandler() {
		// The header icon may be absent from the current title layout, so the listener is attached
		// only when it is found.
		ImageView seachIcon = (ImageView) findViewById(R.id.headerSearch);
		if (seachIcon != null) {
			seachIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { 
					onSearchRequested();
				}
			});
		}
	}

	/**
	 * requestWindowFeature must come before setContentView, and setFeatureInt must come after it;
	 * the search handler is attached last because the title views exist only at that point.
	 */
	protected void setTitleAndContentView() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.app_settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		setTitleSearchHandler();
	}
}
