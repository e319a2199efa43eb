/*
 * Builds the app's main tabbed screen. Three tabs open the same category listing activity and
 * differ only in their extras, and the fourth opens the blog listing. onCreate stores the activity
 * in a static field and requests a custom title before setting the content view. It then installs
 * the title layout, wires its search icon to the search dialog, and adds the tabs in order.
 */
package fli069.com.mumbaikar;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;

import fli069.com.mumbaikar.blogs.BlogListing;
import fli069.com.mumbaikar.common.CategoryListing;

public class Mumbaikar extends TabActivity {
	
	/**
	 * Set in onCreate, so it holds the most recently created instance until another one replaces
	 * it.
	 */
	public static Context me = null;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        // Window features must be requested before setContentView, and Android throws if this call
        // comes later; setFeatureInt below only works after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.tabs);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        
        //Set Search OnClickListener
        setTitleSearchHandler();
     
        //Tabs
        TabHost TH = getTabHost();
        
        //Directory tab TabSpec
        Intent intentDirectory = new Intent().setClass(this, CategoryListing.class);
        // All three listing tabs pass "p" as 0; only "t" differs ("d", "e", "i").
        intentDirectory.putExtra("p",0);
        intentDirectory.putExtra("t","d");

        TabHost.TabSpec directoryTabSpec = TH
        	.newTabSpec("directory")
        	.setIndicator("Directory", getResources().getDrawable(R.drawable.tab_directory))
        	.setContent(intentDirectory);
        TH.addTab(directoryTabSpec);
        
        //Events tab TabSpec
        Intent intentEvents = new Intent().setClass(this, CategoryListing.class);
        intentEvents.putExtra("p",0);
        intentEvents.putExtra("t","e");
       
        TabHost.TabSpec eventTabSpec = TH
        	.newTabSpec("events")
        	.setIndicator("Events", getResources().getDrawable(R.drawable.tab_events))
        	.setContent(intentEvents);
        TH.addTab(eventTabSpec);
        
        //Incidents tab TabSpec
        Intent intentIncidents = new Intent().setClass(this, CategoryListing.class);
        intentIncidents.putExtra("p",0);
        intentIncidents.putExtra("t","i");
     
        TabHost.TabSpec incidentTabSpec = TH
        	.newTabSpec("incidents")
        	.setIndicator("Incidents", getResources().getDrawable(R.drawable.tab_incidents))
        	.setContent(intentIncidents);
        TH.addTab(incidentTabSpec);
        
        //Blogs tab TabSpec
        Intent intentBlogs = new Intent().setClass(this, BlogListing.class);
        TabHost.TabSpec blogsTabSpec = TH
        	.newTabSpec("blogs")
        	.setIndicator("Blogs", getResources().getDrawable(R.drawable.tab_blogs))
        	.setContent(intentBlogs);
        intentBlogs.putExtra("cc",0);
        TH.addTab(blogsTabSpec);
        
        // Index 0 is the first tab added, Directory.
        TH.setCurrentTab(0);
    }
    
    //Header icon click action
	public void setTitleSearchHandler()
	{
		ImageView seachIcon = (ImageView)findViewById(R.id.headerSearch);
		
		// If the current title layout has no headerSearch view, no listener is set and nothing
		// throws.
		if(seachIcon != null)
		{
			seachIcon.setOnClickListener(
				new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//Open the search dialog
						onSearchRequested();
					}
				}
			);
		}
		
	}	
    
}
