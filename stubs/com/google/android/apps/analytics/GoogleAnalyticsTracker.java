/*
 * Stand-in for the old Google Analytics SDK's tracker, which no package registry serves. It sends
 * nothing: each hit it is given is written to Android's log under the tag "GoogleAnalyticsTracker",
 * with the account that start set. Only the members that Main calls are here.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		Log.i(TAG, "start: " + accountId + ", dispatch period " + dispatchPeriod);
	}

	public void trackPageView(String pageUrl) {
		Log.i(TAG, "pageview " + accountId + " " + pageUrl);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + accountId + " " + category + "/" + action + " " + label + " " + value);
	}

	public void stop() {
		Log.i(TAG, "stop: " + accountId);
		accountId = null;
	}
}
