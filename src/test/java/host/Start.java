/*
 * Walks the app's start-up path once and records each screen. Splash is built and brought through
 * its lifecycle. The activity it starts next is opened as the Mumbaikar home, and every tab of its
 * TabHost is selected in turn. After each switch App.idle() runs before the tab's current activity
 * is read, its text printed and its screenshot saved.
 */
package host;

import android.app.Activity;
import android.widget.TabHost;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: the city server's stand-in, the launcher's
 * Splash, then the home tabs. Prints what each screen shows and saves it under target/screens.
 * Run it with: mvn test -Dtest=host.Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		System.out.println("City server stand-in at " + App.server.baseUrl());
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		System.out.println("== splash ==");
		System.out.println(App.screenshot(splash, "splash"));
		Mumbaikar home = App.open(Mumbaikar.class, App.nextStarted(splash));
		TabHost tabs = home.getTabHost();
		for (int tab = 0; tab < tabs.getTabWidget().getTabCount(); tab++) {
			tabs.setCurrentTab(tab);
			App.idle();
			Activity shown = home.getLocalActivityManager().getCurrentActivity();
			// The screen's name comes from the tab tag: a tab tagged "news" is saved as
			// "home-news".
			String name = "home-" + tabs.getCurrentTabTag();
			System.out.println("== " + name + " (" + shown.getClass().getSimpleName() + ") ==");
			System.out.println(App.screenshot(home, name));
		}
		// Leaves the home on its first tab once every tab has been shown.
		tabs.setCurrentTab(0);
		System.out.println("Screens saved under target/screens");
	}
}
