/*
 * Wraps a mobile web site in one activity that hosts a WebView, and shows a copy bundled in the
 * app's assets when no network is active. onCreate reads the start URL from private preferences,
 * keeping it only if it points at the live site, and then loadUrl chooses live or bundled content
 * based on connectivity at that moment. An inner WebViewClient records each finished page in
 * currentUrl and in preferences, hands tel: and mailto: links to other apps, and blocks off-site
 * links while offline. The back key and the options menu share the goBack, goForward, refresh and
 * home helpers. The menu's Exit sets the exiting flag, so the page saved during the following
 * onPause is the home URL.
 */
package com.garrivel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Main extends Activity {

	private static final String LOCAL_STATIC_SITE = "file:///android_asset/site/index.html";
	/**
	 * Serves both as the log tag and as the name of the SharedPreferences file that holds the
	 * saved page keys, so renaming it loses pages already saved.
	 */
	private static final String TAG = "GarriVel";
	/**
	 * These ids start at Menu.FIRST and rise by one, and onMenuItemSelected switches on them, so
	 * each value must stay distinct.
	 */
	private static final int MENU_BACK = Menu.FIRST;
	private static final int MENU_FORWARD = Menu.FIRST + 1;
	private static final int MENU_MAKE_START_PAGE = Menu.FIRST + 2;
	private static final int MENU_REFRESH = Menu.FIRST + 3;
	private static final int MENU_HOME = Menu.FIRST + 4;
	private static final int MENU_VISIT_FULL_SITE = Menu.FIRST + 5;
	private static final int MENU_EXIT = Menu.FIRST + 6;
	/**
	 * Default start page, target of the Home item and of launchFullSite, and the value stored as
	 * the current page when the user leaves through the Exit item.
	 */
	private static final String HOME_URL = "http://m.sample-portal.example";

	// If true, just launch the mobile web browser
	private static final Boolean JUST_LAUNCH_BROWSER = false;

	// If true, write to preferences the page being shown and reopen it on
	// relaunch. If false, on relaunch, use the URL that is coded.
	private static final Boolean SAVE_LAST_VIEWED_PAGE = true;
	
	/**
	 * When true, the menu offers Make start page on site pages, and a saved startUrl takes
	 * precedence over the last viewed page in determineStartingPage.
	 */
	private static final Boolean USE_FAVORITE_START_PAGE = false;

	// If true, override the built-in back button
	private static final Boolean OVERRIDE_BACK_BUTTON = true;

	// If true, clicking on telephone numbers will launch the phone app.
	private static final Boolean HANDLE_TELEPHONE_NUMBER_LINKS = true;
	/**
	 * When true, mailto: links open a mail app chooser with the parsed recipient instead of
	 * loading in the view.
	 */
	private static final Boolean HANDLE_EMAIL_LINKS = true;

	/**
	 * When true, pressing back on the first page of history shows a toast pointing to the Exit
	 * item instead of finishing the activity.
	 */
	private static final Boolean PREVENT_BACK_FROM_EXITING = true;

	private WebView webview;

	private SharedPreferences preferences;
	/**
	 * Set in onPageFinished to the last URL the view finished loading, and null until the first
	 * page finishes; both saveCurrentUrl and saveStartPage store it.
	 */
	private String currentUrl;
	/**
	 * Set only by the Exit item, just before finish(), so the onPause that follows stores HOME_URL
	 * instead of currentUrl.
	 */
	private Boolean exiting = false;
	private ConnectivityManager connectivityManager;
	/**
	 * Mirrors whichever branch loadUrl last took: true after the bundled copy was loaded, false
	 * after a live URL.
	 */
	private Boolean usingLocalStaticSite = false;
	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause: Entering before super");
		super.onPause();
		Log.i(TAG, "onPause: after super");
		// With exiting set this stores HOME_URL; otherwise it stores the page last finished, which
		// determineStartingPage reads back on the next launch.
		saveCurrentUrl();
		Log.i(TAG, "onPause: after saveCurrentUrl()");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i(TAG, "onPrepareOptionsMenu: Entering before super");
		super.onPrepareOptionsMenu(menu);
		Log.i(TAG, "onPrepareOptionsMenu: after super");
		// The menu is cleared and rebuilt each time it is shown, because the Make start page entry
		// depends on currentUrl at that moment.
		menu.clear();
		Log.i(TAG, "onPrepareOptionsMenu: adding back menu option");
		menu.add(Menu.NONE, MENU_BACK, 1, R.string.menu_back);
		Log.i(TAG, "onPrepareOptionsMenu: adding forward menu option");
		menu.add(Menu.NONE, MENU_FORWARD, 2, R.string.menu_forward);
		Log.i(TAG,
				"onPrepareOptionsMenu: testing for use of favorites page feature");
		if (USE_FAVORITE_START_PAGE) {			
			Log.i(TAG, "onPrepareOptionsMenu: using favorites page feature");
			// The start page option is offered only for the site's own hosts or the bundled copy.
			if (isGarriVelComUrl(currentUrl)) {
				Log.i(TAG, "onPrepareOptionsMenu: adding option to make start page");
				menu.add(Menu.NONE, MENU_MAKE_START_PAGE, 3, R.string.menu_make_start_page);
			}
		} else {
			Log.i(TAG, "onPrepareOptionsMenu: not using favorites page feature");
		}
		Log.i(TAG, "onPrepareOptionsMenu: adding refresh menu option");
		menu.add(Menu.NONE, MENU_REFRESH, 4, R.string.menu_refresh);
		Log.i(TAG, "onPrepareOptionsMenu: adding home menu option");
		menu.add(Menu.NONE, MENU_HOME, 5, R.string.menu_home);
		Log.i(TAG, "onPrepareOptionsMenu: adding exit menu option");
		menu.add(Menu.NONE, MENU_EXIT, 6, R.string.menu_exit);
		Log.i(TAG, "onPrepareOptionsMenu: entering");
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Log.i(TAG, "onMenuItemSelected: entering");
		// Ids that match no case fall through with no action.
		switch (item.getItemId()) {
		case MENU_BACK:
			goBack();
			break;
		case MENU_FORWARD:
			goForward();
			break;
		case MENU_MAKE_START_PAGE:
			saveStartPage();
			break;
		case MENU_REFRESH:
			refreshPage();
			break;
		case MENU_HOME:
			showHomePage();
			break;
		case MENU_VISIT_FULL_SITE:
			launchFullSite();
			break;
		case MENU_EXIT:
			// The flag has to be set before finish(), because the pause that finish() triggers is
			// what saves the exit page.
			exiting = true;
			showThankYouForUsingToast();
			finish();
			break;
		}
		Log.i(TAG, "onMenuItemSelected: exiting");
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged: entering");
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged: exiting");
	}

	private void refreshPage() {
		Log.i(TAG, "refreshPage: entering");
		if (webview != null) {
			Log.i(TAG, "refreshPage: webview not null");
			if (usingLocalStaticSite && isConnected()) {
				Log.i(TAG,
						"refreshPage: using local static site and connected");
			}
			Log.i(TAG, "refreshPage: telling webview to reload");
			// Reload repeats the current page as it is and does not go through loadUrl, so a
			// bundled page stays bundled even when a network is now available.
			webview.reload();
			Log.i(TAG, "refreshPage: returned from telling webview to reload");
		}
		Log.i(TAG, "refreshPage: exiting");
	}

	private Boolean isConnected() {
		Log.i(TAG, "isConnected: entering");
		// getActiveNetworkInfo yields null when no network is active, which is treated here as
		// offline.
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		Log.i(TAG, "isConnected: done checking for connectivity");
		if (netInfo == null) {
			Log.i(TAG,
					"isConnected: netinfo is null!! returning false to avoid a force close.");
			return false;
		} else {
			Log.i(TAG, "isConnected: exiting");
			return netInfo.isConnected();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the tracker started in onCreate; both branches of onCreate start it.
		tracker.stop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate: pre-super");
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate: post-super");

		// add in tracking code for google analytics
		tracker = GoogleAnalyticsTracker.getInstance();
		
		// Start the tracker with a dispatch period of 20
		Log.i(TAG, "onCreate: starting tracker");
		// Started before any page loads, so the tracker is ready when shouldOverrideUrlLoading
		// records navigation events.
		tracker.start("UA-00000000-0", 20, this);
		
		Log.i(TAG, "onCreate: tracking page view");
	    tracker.trackPageView("/app_entry_point");
		
		Log.i(TAG, "onCreate: getting connectivity manager");
		// Must be assigned before determineStartingPage and loadUrl run, because isConnected
		// dereferences it.
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (JUST_LAUNCH_BROWSER) {
			Log.i(TAG, "onCreate: launching full site");
			launchFullSite();
		} else {
			Log.i(TAG, "onCreate: determining initial url");
			final String initialUrl = determineStartingPage();
			try {
				Log.i(TAG, "onCreate: requesting feature progress");
				// Android requires window features to be requested before setContentView, so this
				// call must stay ahead of the layout; a failure lands in the catch below.
				getWindow().requestFeature(Window.FEATURE_PROGRESS);
				Log.i(TAG, "onCreate: setting layout");
				setContentView(R.layout.main);
				Log.i(TAG, "onCreate: looking up webview");
				webview = findViewById(R.id.webview);
				Log.i(TAG, "onCreate: enabling javascript");
				webview.getSettings().setJavaScriptEnabled(true);
				Log.i(TAG,
						"onCreate: creating and setting a new webchromeclient");
				webview.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int progress) {
						Log.i(TAG, "onCreate: setting progress");
						// The chrome client reports 0 to 100 while the window progress bar takes 0
						// to 10000, so a progress of 50 becomes 5000, half the bar.
						setProgress(progress * 100);
					}
				});
				Log.i(TAG, "onCreate: setting new web client view");
				webview.setWebViewClient(new TCBWebViewClient());
				Log.i(TAG, "onCreate: loading initial url");
				// Going through loadUrl rather than the view means an offline start shows the
				// bundled copy instead of a network error.
				loadUrl(initialUrl);
			} catch (Exception e) {
				Log.d(TAG, "Error launching browser: " + e);
			}
		}
		Log.i(TAG, "onCreate: exiting");
	}

	private Boolean isOnLocalUrl() {
		Log.i(TAG, "isOnLocalUrl: entering");
		String originalUrl = webview.getOriginalUrl();
		Log.i(TAG, "isOnLocalUrl: checking url for file://");
		if (originalUrl.toLowerCase().contains("file://")) {
			Log.i(TAG, "isOnLocalUrl: exiting true");
			return true;
		} else {
			Log.i(TAG, "isOnLocalUrl: exiting false");
			return false;
		}
	}

	/**
	 * Picks the requested URL or the bundled index by connectivity at call time; when offline the
	 * requested URL is dropped, so a saved deep link opens the bundled index page.
	 */
	private void loadUrl(String url) {
		Log.i(TAG, "loadUrl: entering");
		if (isConnected()) {
			Log.i(TAG, "loadUrl: connected, loading url");
			webview.loadUrl(url);
			usingLocalStaticSite = false;
		} else {
			Log.i(TAG, "loadUrl: not connected, loading on-device site");
			// load local copy of site
			webview.loadUrl(LOCAL_STATIC_SITE);
			usingLocalStaticSite = true;
		}
		Log.i(TAG, "loadUrl: exiting");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown: entering");
		// Consumes the back key and returns true so the default handling does not run; the same
		// goBack serves the menu and onBackPressed.
		if (OVERRIDE_BACK_BUTTON && keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "onKeyDown: back button pressed");
			goBack();
			Log.i(TAG, "onKeyDown: exiting true");
			return true;
		} else {
			Log.i(TAG, "onKeyDown: exiting with super call");
			return super.onKeyDown(keyCode, event);
		}
	}

	private void goForward() {
		Log.i(TAG, "goForward: entering");
		if (webview.canGoForward()) {
			Log.i(TAG, "goForward: going forward");
			webview.goForward();
		} else {
			Log.i(TAG, "goForward: unable to go forward");
			Toast.makeText(this, "Unable to go forward.", Toast.LENGTH_SHORT)
					.show();
		}
		Log.i(TAG, "goForward: exiting");
	}

	private void goBack() {
		Log.i(TAG, "goBack: entering");
		// Walks the WebView history; only at its first page do the exit rules below apply.
		if (webview.canGoBack()) {
			Log.i(TAG, "goBack: going back");
			webview.goBack();
		} else {
			if (PREVENT_BACK_FROM_EXITING) {
				Log.i(TAG, "goBack: preventing back from exiting app");
				Toast.makeText(Main.this,
						R.string.unable_to_go_back_select_menu_exit_to_leave,
						Toast.LENGTH_LONG).show();
			} else {
				Log.i(TAG, "goBack: showing 'thank you' toast");
				showThankYouForUsingToast();
				Log.i(TAG, "goBack: finish()");
				finish();
			}
		}
		Log.i(TAG, "goBack: exiting");
	}

	private boolean isGarriVelComUrl(String url) {
		Log.i(TAG, "isGarriVelComUrl: entering");
		// Case-insensitive match on the host, so the site and its subdomains return true, and on
		// the file:// scheme of the bundled copy.
		String host = Uri.parse(url).getHost();
		// Putting a dot before the host makes both the bare domain and its subdomains match:
		// "m.sample-portal.example" becomes ".m.sample-portal.example" and passes, while
		// "othersample-portal.example" becomes ".othersample-portal.example" and fails the suffix
		// test.
		if ((host != null && ("." + host.toLowerCase()).endsWith(".sample-portal.example")) || url.toLowerCase().startsWith("file://")) {
			Log.i(TAG, "isGarriVelComUrl: exiting true");
			return true;
		} else {
			Log.i(TAG, "isGarriVelComUrl: exiting false");
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		if (OVERRIDE_BACK_BUTTON) {
			Log.i(TAG, "onBackPressed: handling back button");
			goBack();
		}
	}

	/**
	 * Every toast here uses the activity context.
	 */
	private void showToast(String description, int duration) {
		Log.i(TAG, "showToast: entering");
		Toast.makeText(this, description, duration).show();
		Log.i(TAG, "showToast: exiting");
	}

	/**
	 * Inner class, so it reads and writes currentUrl, tracker and the activity's helpers directly.
	 */
	private class TCBWebViewClient extends WebViewClient {
		public TCBWebViewClient() {
			super();
			Log.i(TAG, "TCBWebViewClient: post super");
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.i(TAG, "onReceivedError: entering");
			// When online the error is reported as a page problem; when offline the failing URL
			// goes back through loadUrl, which swaps in the bundled site.
			if (isConnected()) {
				Log.i(TAG,
						"onReceivedError: is connected, showing error toast");
				showToast("Error loading page.  Please try again.",
						Toast.LENGTH_LONG);
			} else {
				Log.i(TAG, "onReceivedError: not connected, showing toast");
				showToast(
						"Error loading page due to network failure.  Loading local copy.",
						Toast.LENGTH_LONG);
				Log.i(TAG, "onReceivedError: loadurl");
				loadUrl(failingUrl);
			}
			Log.i(TAG, "onReceivedError: exiting");
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "onPageFinished: entering");
			currentUrl = url;
			if (SAVE_LAST_VIEWED_PAGE) {
				try {
					Log.i(TAG, "onPageFinished: saving current url");
					// Saving on each finished page, as well as in onPause, keeps the stored page
					// current during browsing.
					saveCurrentUrl();
				} catch (Exception e) {
					Log.i(TAG, "onPageFinished: exception saving url");
					Log.d(TAG, "Unable to save current URL:" + e);
				}
			}
			Log.i(TAG, "onPageFinished: exiting");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "shouldOverrideUrlLoading: entering");
			// Only a non-null URL is recorded, and the full URL is the event label.
			if (url != null) {
				Log.i(TAG, "shouldOverrideUrlLoading: tracking event");
				Log.d(TAG, "URL=" + url);
				tracker.trackEvent("android_app", // Category
		                "navigation", // Action
		                url, // Label
		                -1); // Value
			}
			// Site and bundled URLs go through even offline, and others only when online.
			// Returning false lets the WebView load the URL itself, and returning true means the
			// app handled it or blocked it.
			if (isGarriVelComUrl(url) || isConnected()) {
				if (HANDLE_TELEPHONE_NUMBER_LINKS) {
					Log.i(TAG,
							"shouldOverrideUrlLoading: checking for telephone links");
					if (url.startsWith("tel:")) {
						try {
							Log.i(TAG,
									"shouldOverrideUrlLoading: attempting to dial");
							// ACTION_DIAL opens the dialer with the number filled in without
							// placing the call. If starting it throws, control falls through to
							// the later checks and ends in return false.
							startActivity(new Intent(Intent.ACTION_DIAL, Uri
									.parse(url)));
							Log.i(TAG, "shouldOverrideUrlLoading: exiting true");
							return true;
						} catch (Exception e) {
							Log.i(TAG,
									"shouldOverrideUrlLoading: exception launching dialer");
							Log.d(TAG, "Unable to launch dialer: " + e);
							showToast("Sorry, error launching dialer.",
									Toast.LENGTH_LONG);
						}
					}
				}
				if (HANDLE_EMAIL_LINKS) {
					Log.i(TAG,
							"shouldOverrideUrlLoading: checking for email links");
					if (url.startsWith("mailto:")) {
						Log.i(TAG,
								"shouldOverrideUrlLoading: mailto found");
						try {
							Log.i(TAG,
									"shouldOverrideUrlLoading: determining email address");
							// Only the To address is passed on, as EXTRA_EMAIL; any other parts of
							// the mailto: link are not copied into the intent.
							String emailAddress = MailTo.parse(url).getTo();
							Intent emailIntent = new Intent(
									Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							emailIntent.putExtra(Intent.EXTRA_EMAIL,
									new String[] { emailAddress });
							Log.i(TAG,
									"shouldOverrideUrlLoading: starting email intent");
							startActivity(Intent.createChooser(emailIntent,
									"Send mail..."));
							return true;
						} catch (Exception e) {
							Log.i(TAG,
									"shouldOverrideUrlLoading: error launching email intent (expected in emulator)");
							Log.d(TAG,
									"Unable to launch email application: " + e);
							showToast("Sorry, error launching email app.",
									Toast.LENGTH_LONG);
						}
					}
				}
				Log.i(TAG, "shouldOverrideUrlLoading: exiting false");
				// Ordinary http and https links, plus tel: or mailto: links whose handler failed,
				// end here and load in the WebView.
				return false;
			} else {
				Log.i(TAG,
						"shouldOverrideUrlLoading: not college bowls url and not connected, show 'sorry' toast");
				showToast("Sorry, network not currently available.",
						Toast.LENGTH_LONG);
				Log.i(TAG, "shouldOverrideUrlLoading: exiting true");
				// Returning true keeps the current page on screen after the toast.
				return true;
			}
		}
	}

	private void saveCurrentUrl() {
		if (SAVE_LAST_VIEWED_PAGE) {
			Log.i(TAG, "saveCurrentUrl: entering");
			try {
				Log.i(TAG, "saveCurrentUrl: getting preferences");
				// Preferences file named TAG in private mode. determineStartingPage reads the
				// same file and the same "currentUrl" key.
				preferences = getSharedPreferences(TAG, MODE_PRIVATE);
				SharedPreferences.Editor ed = preferences.edit();
				if (exiting) {
					Log.i(TAG,
							"saveCurrentUrl: saving home url as current url (exit option selected)");				
					ed.putString("currentUrl", HOME_URL);
				} else {
					Log.i(TAG,
							"saveCurrentUrl: saving current url as current url");
					ed.putString("currentUrl", currentUrl);
				}
				Log.i(TAG, "saveCurrentUrl: about to commit");
				// commit writes synchronously and reports its result; the result is ignored, and
				// only an exception is logged.
				ed.commit();
				Log.i(TAG, "saveCurrentUrl: return from commit");
			} catch (Exception e) {
				Log.i(TAG,
						"saveCurrentUrl: exception committing - failing silently");
				Log.d(TAG, "Error saving last viewed page: " + e);
			}
		}
	}

	/**
	 * Writes the startUrl key that determineStartingPage reads when the favorite start page
	 * feature is on; it is called only from the Make start page item.
	 */
	private void saveStartPage() {
		if (USE_FAVORITE_START_PAGE) {
			try {
				Log.i(TAG, "saveStartPage: getting preferences");
				preferences = getSharedPreferences(TAG, MODE_PRIVATE);
				Log.i(TAG, "saveStartPage: getting editor");
				SharedPreferences.Editor ed = preferences.edit();
				Log.i(TAG, "saveStartPage: saving preferences");
				ed.putString("startUrl", currentUrl);
				Log.i(TAG, "saveStartPage: committing preferences");
				ed.commit();
				Log.i(TAG, "saveStartPage: done committing");
			} catch (Exception e) {
				Log.i(TAG, "saveStartPage: exception, failing silently");
				Log.d(TAG, "Error saving start page: " + e);
			}
		}
		Log.i(TAG, "saveStartPage: exiting");
	}

	private void showHomePage() {
		Log.i(TAG, "showHomePage: entering");
		if (webview != null) {
			Log.i(TAG, "showHomePage: loading home page");
			// This loads directly on the view rather than through loadUrl, so offline there is no
			// immediate fallback; the error callback then retries through loadUrl.
			webview.loadUrl(HOME_URL);
		}
		Log.i(TAG, "showHomePage: exiting");
	}

	private void showThankYouForUsingToast() {
		Log.i(TAG, "showThankYouForUsingToast: entering");
		LayoutInflater inflater = getLayoutInflater();
		Log.i(TAG, "showThankYouForUsingToast: about to inflate");
		View layout = inflater.inflate(R.layout.goodbye_toast,
				findViewById(R.id.goodbye_toast_layout_root));
		Log.i(TAG, "showThankYouForUsingToast: creating toast");
		// Shown just before finish() in both exit paths, at the top of the screen with the
		// inflated goodbye layout.
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		Log.i(TAG, "showThankYouForUsingToast: showing toast");
		toast.show();
		Log.i(TAG, "showThankYouForUsingToast: exiting");
	}

	private void launchFullSite() {
		Log.i(TAG, "launchFullSite: entering");
		// ACTION_VIEW on an http URL is handled by whatever browser app the system resolves.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse(HOME_URL)));
		Log.i(TAG, "launchFullSite: exiting");
	}

	/**
	 * Precedence: HOME_URL, replaced by the saved currentUrl, then by the saved startUrl when the
	 * favorite feature is on; the final check keeps only live site URLs.
	 */
	private String determineStartingPage() {
		Log.i(TAG, "determineStartingPage: entering");
		String initialURL = HOME_URL;
		if (SAVE_LAST_VIEWED_PAGE) {
			try {
				Log.i(TAG, "determineStartingPage: entering");
				preferences = getSharedPreferences(TAG, MODE_PRIVATE);
				Log.i(TAG,
						"determineStartingPage: reading initial url from preferences");
				initialURL = preferences.getString("currentUrl", initialURL);
			} catch (Exception e) {
				Log.i(TAG,
						"determineStartingPage: exception getting preferences, failing silently");
				Log.d(TAG, "Error retrieving last viewed page: " + e);
			}
		}
		if (USE_FAVORITE_START_PAGE) {
			try {
				Log.i(TAG,
						"determineStartingPage: getting starturl preference");
				preferences = getSharedPreferences(TAG, MODE_PRIVATE);
				Log.i(TAG, "determineStartingPage: reading");
				initialURL = preferences.getString("startUrl", initialURL);
			} catch (Exception e) {
				Log.i(TAG,
						"determineStartingPage: exception getting starturl preference");
				Log.d(TAG, "Error retrieving alternate start page: " + e);
			}
		}
		if (!isGarriVelComUrl(initialURL) || initialURL.toLowerCase().startsWith("file://")) {
			Log.d(TAG,
					"Saved page wasn't a live sample-portal.example page, going to home page");
			initialURL = HOME_URL;
		}
		Log.i(TAG, "determineStartingPage: exiting with url: "
				+ initialURL);
		return initialURL;
	}
}
