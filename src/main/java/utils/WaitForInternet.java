/*
 * Checks connectivity synchronously and calls exactly one of the callback's two methods, on the
 * caller's thread.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the callback's activity whether a network is connected and reports the outcome before
 * returning. A SecurityException from the connectivity service goes to the caller.
 */
public class WaitForInternet {

	public static void setCallback(WaitForInternetCallback callback) {
		ConnectivityManager connectivity = (ConnectivityManager) callback.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// No active network (null) counts as a failure, and so does a network that exists but is
		// not connected.
		if (network != null && network.isConnected()) {
			callback.onConnectionSuccess();
		} else {
			callback.onConnectionFailure();
		}
	}
}
