/*
 * Gives every test a fresh app on a shared server. start() launches Splash, resets the
 * process-wide statics through newProcess, and opens the tab host from the intent Splash starts. A
 * screen change then follows the same pattern: act, catch the intent with nextStarted or follow,
 * and build the next activity with open. nextStarted and waitFor keep idling the main looper while
 * worker threads finish. text lays a screen out at a fixed phone size and gathers its visible
 * text, which tests search for expected strings.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cityportal.CityServer;

import fli069.com.mumbaikar.Mumbaikar;
import fli069.com.mumbaikar.Splash;
import fli069.com.mumbaikar.blogs.BlogListing;
import fli069.com.mumbaikar.common.CommentsListing;
import fli069.com.mumbaikar.directory.DirectoryListing;
import fli069.com.mumbaikar.events.EventListing;
import fli069.com.mumbaikar.incidents.IncidentListing;
import fli069.com.mumbaikar.searches.SearchListing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import utils.FileOperation;
import utils.ImageLoader;

/**
 * Host part for the tests and the start: the city server's stand-in on this machine, the app
 * started from its launcher as Android would, and what a screen shows.
 */
public final class App {
	/**
	 * Held in a static field and created during this class's initialisation, together with the
	 * system property below, so it is ready before the first test touches the app.
	 */
	public static final CityServer server = CityServer.startOnce();

	static {
		// Read where Utils sets serverToUse, before the app's first request.
		System.setProperty("mumbaikar.server", server.baseUrl());
	}

	private App() {
	}

	/** Launches Splash, lets it store the terms, and follows it to the tab host. */
	public static Mumbaikar start() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		newProcess();
		return open(Mumbaikar.class, nextStarted(splash));
	}

	/**
	 * Each test is a new app with its own files, as a new process would be; the singletons that hold
	 * the last process's context and download queue start empty again, and so do the listings' static
	 * pages. Called once Splash.me is this test's, so a download thread left from the last test
	 * cannot bind them to its files again.
	 */
	public static void newProcess() {
		try {
			for (Class<?> singleton : new Class<?>[] { FileOperation.class, ImageLoader.class }) {
				// Each singleton's private static _instance field is reached by reflection and set
				// to null, so the class holds no instance from an earlier test.
				Field instance = singleton.getDeclaredField("_instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
			// A chained assignment sets the static paging counters of all six listings back to 0.
			DirectoryListing.currentLoadedRecordsCount = EventListing.currentLoadedRecordsCount = IncidentListing.currentLoadedRecordsCount
					= BlogListing.currentLoadedRecordsCount = SearchListing.currentLoadedRecordsCount = CommentsListing.currentLoadedRecordsCount = 0;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen as Android brings it back in a new process: its statics (those named and the host's) are gone, its intent and saved state are not. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T restoredInNewProcess(T shown, String... lost) {
		Bundle state = new Bundle();
		// onSaveInstanceState is protected, so it is called by reflection to capture the bundle
		// Android would keep for the screen.
		ReflectionHelpers.callInstanceMethod(shown, "onSaveInstanceState", ClassParameter.from(Bundle.class, state));
		App.newProcess();
		for (String name : lost) {
			// Each named static on the screen's class is set to null, as a fresh process would
			// leave it.
			ReflectionHelpers.setStaticField(shown.getClass(), name, null);
		}
		// The same intent plus setup(state) hands the saved bundle back to the new activity during
		// its creation.
		T restored = (T) Robolectric.buildActivity(shown.getClass(), shown.getIntent()).setup(state).get();
		App.idle();
		return restored;
	}

	/** Waits for the activity to start another one, from the UI thread or its own threads. */
	public static Intent nextStarted(Activity from) {
		// Polls every 20 ms for up to 15 s and idles the main looper each time, so a start posted
		// later from a worker thread is still seen.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			pause(20);
		}
		throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
	}

	/** The activity that the intent names, as Android would start it, shown on a screen. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = nextStarted(from);
		// Class names are compared so that a wrong screen fails with the name of the one actually
		// started.
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		return open(type, intent);
	}

	/** Lets the app run until the condition holds, for 15 s at most; true when it did. */
	public static boolean waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		// The loop idles before every check. The last check after the timeout gives the result, so
		// a condition met on the final pass still counts.
		for (idle(); !done.getAsBoolean() && System.currentTimeMillis() < end; idle()) {
			pause(20);
		}
		return done.getAsBoolean();
	}

	/** The position of the list's row that shows this title. */
	public static int row(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			// Items are compared with equals, so only rows whose item is that very String match,
			// and the first match wins.
			if (title.equals(list.getItemAtPosition(i))) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	public static void idle() {
		// Runs every task on the main looper that is due now; posted delayed tasks wait.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Lays the screen out at phone size and returns the text a person sees on it. */
	public static String text(Activity activity) {
		View root = layout(activity);
		StringBuilder text = new StringBuilder();
		collect(root, text);
		return text.toString();
	}

	/** Saves what the screen shows as target/screens/name.png and returns its text. */
	public static String screenshot(Activity activity, String name) throws IOException {
		View root = layout(activity);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return text(activity);
	}

	private static View layout(Activity activity) {
		idle();
		View root = activity.getWindow().getDecorView();
		// Exact 480 by 800 specs give every test the same screen. Lists create row views only for
		// what fits in that height.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return root;
	}

	private static void collect(View view, StringBuilder text) {
		// A view that is INVISIBLE or GONE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so their labels and typed text are collected.
		// Each non-empty text ends with a newline.
		if (view instanceof TextView) {
			CharSequence shown = ((TextView) view).getText();
			if (shown.length() > 0) {
				text.append(shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited in order, so the text follows the view tree depth-first.
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}
