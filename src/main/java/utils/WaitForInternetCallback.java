/*
 * Callback handed to WaitForInternet.setCallback; subclasses, such as the one in
 * Utils.checkInternetConnectivity, react to a connection succeeding or failing.
 */
package utils;

import android.app.Activity;

public abstract class WaitForInternetCallback {
	protected Activity mActivity;

	public WaitForInternetCallback(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Called when a connection to the internet is available.
	 */
	public abstract void onConnectionSuccess();

	/**
	 * Called when no connection to the internet could be established.
	 */
	public abstract void onConnectionFailure();
}
