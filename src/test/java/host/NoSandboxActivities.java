/*
 * Robolectric shadow that answers false whenever the framework asks whether an intent targets an
 * SDK sandbox activity, so every intent is started as an ordinary activity.
 */
package host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part: no activity here runs in an SDK sandbox, so LocalActivityManager may start tabs. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSandboxActivities {

	@Implementation
	public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
