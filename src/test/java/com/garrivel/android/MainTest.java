/*
 * Checks Main's behaviour under Robolectric: which URL it opens and remembers, what it does
 * offline, its options menu, how it handles links and load errors, and which analytics hits it
 * writes. Each test calls launch to get a fresh resumed activity and then drives it through the
 * helpers: choose taps a menu item by title, finishPage makes the shadow WebView report a finished
 * load, goOffline clears the active network, and hits reads what the stub tracker logged. Shared
 * preferences, logs and toasts carry over between relaunches within one test, and the relaunch
 * tests depend on that; Robolectric resets them between tests.
 */
package com.garrivel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The page Main loads on a first launch, and whenever no usable stored URL exists.
	 */
	private static final String HOME_URL = "http://m.sample-portal.example";
	/**
	 * The bundled copy in the app's assets, which Main loads when it has no network.
	 */
	private static final String LOCAL_STATIC_SITE = "file:///android_asset/site/index.html";

	/**
	 * Set by launch and replaced on each relaunch, so later asserts always see the newest
	 * activity.
	 */
	private ActivityController<Main> controller;
	private Main main;
	private WebView webview;

	private void launch() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		webview = main.findViewById(R.id.webview);
	}

	private static void goOffline() {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The shadow treats a null active NetworkInfo as no connection; this lasts until the test
		// restores a NetworkInfo or ends.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	private List<MenuItem> menuItems() {
		// A new menu is filled on each call, so the titles reflect Main's state at that moment.
		Menu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			items.add(menu.getItem(i));
		}
		return items;
	}

	private void choose(String title) {
		// contentEquals compares against the title as a CharSequence; get throws if no item has
		// the title, which fails the test.
		MenuItem item = menuItems().stream().filter(i -> title.contentEquals(i.getTitle())).findFirst().get();
		// Selecting through the options-panel feature routes the item as a tap in the options menu
		// would.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Loads url in the WebView as a finished page, so Main's client sees onPageFinished. */
	private void finishPage(String url) {
		// Must come before loadUrl: it makes the shadow run the client's page-load callbacks,
		// ending with onPageFinished, on the next load.
		shadowOf(webview).performSuccessfulPageLoadClientCallbacks();
		webview.loadUrl(url);
		// Runs whatever the load posted to the main thread, so the page counts as finished when
		// the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the WebView a history of the home page then its news page, as two visits would. */
	private void visitHomeThenNews() {
		// Only history entries are added: no load runs and no client callback fires, but getUrl,
		// goBack and goForward follow this history.
		shadowOf(webview).pushEntryToHistory(HOME_URL);
		shadowOf(webview).pushEntryToHistory(HOME_URL + "/news");
	}

	private static List<String> hits() {
		return ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private String storedUrl() {
		// The URL Main stored in its GarriVel preferences, or null when none is stored.
		return main.getSharedPreferences("GarriVel", Context.MODE_PRIVATE).getString("currentUrl", null);
	}

	@Test
	public void launchLoadsHomePageWithJavaScriptMenuAndPageView() {
		launch();
		assertEquals(HOME_URL, shadowOf(webview).getLastLoadedUrl());
		assertTrue(webview.getSettings().getJavaScriptEnabled());
		// The stub prints the account that start set, so this line also shows start ran before the
		// first page view.
		assertTrue(hits().contains("pageview UA-00000000-0 /app_entry_point"));
		List<String> titles = menuItems().stream().map(item -> item.getTitle().toString()).collect(Collectors.toList());
		assertEquals(List.of("Back", "Forward", "Refresh", "Home", "Exit"), titles);
	}

	@Test
	public void reopensLastFinishedPageButNotOneOffTheSite() {
		launch();
		// Only a finished page is stored, and the relaunch reopens it instead of the home page.
		finishPage(HOME_URL + "/news");
		assertEquals(HOME_URL + "/news", storedUrl());
		controller.pause().stop().destroy();
		launch();
		assertEquals(HOME_URL + "/news", shadowOf(webview).getLastLoadedUrl());

		// commit writes synchronously, so the next launch sees a stored URL from another site and
		// ignores it.
		main.getSharedPreferences("GarriVel", Context.MODE_PRIVATE).edit().putString("currentUrl", "http://elsewhere.example/x").commit();
		launch();
		assertEquals(HOME_URL, shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void offlineLaunchLoadsBundledCopyAndOnlineRelaunchTheSite() throws Exception {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Kept so the online state can be restored after going offline.
		NetworkInfo online = manager.getActiveNetworkInfo();
		goOffline();
		launch();
		assertEquals(LOCAL_STATIC_SITE, shadowOf(webview).getLastLoadedUrl());
		// open throws if the bundled page is missing, so this proves the asset is packaged.
		main.getAssets().open("site/index.html").close();
		finishPage(LOCAL_STATIC_SITE);
		controller.pause().stop().destroy();
		shadowOf(manager).setActiveNetworkInfo(online);
		launch();
		// Even after the local copy has finished loading, an online relaunch goes back to the
		// site.
		assertEquals(HOME_URL, shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackThenHintsAtExitAndStaysOpen() {
		launch();
		visitHomeThenNews();
		choose("Back");
		assertEquals(HOME_URL, webview.getUrl());
		// A full back press, down then up; history is already at its first entry, so Main shows
		// the hint instead of finishing.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.unable_to_go_back_select_menu_exit_to_leave), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void forwardGoesForwardOrSaysItCannot() {
		launch();
		visitHomeThenNews();
		// Stepping back leaves exactly one forward entry, so the first Forward succeeds and the
		// second has nowhere to go.
		webview.goBack();
		choose("Forward");
		assertEquals(HOME_URL + "/news", webview.getUrl());
		assertEquals(0, ShadowToast.shownToastCount());
		choose("Forward");
		assertEquals("Unable to go forward.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloads() {
		launch();
		choose("Refresh");
		assertEquals(1, shadowOf(webview).getReloadInvocations());
	}

	@Test
	public void homeLoadsHomePage() {
		launch();
		// Loads without client callbacks, so only the last loaded URL changes before Home is
		// chosen.
		webview.loadUrl(HOME_URL + "/news");
		choose("Home");
		assertEquals(HOME_URL, shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void exitSaysGoodbyeFinishesAndStartsNextTimeAtHome() {
		launch();
		finishPage(HOME_URL + "/news");
		choose("Exit");
		// The goodbye toast has a custom view, so it is recognised by its root view's id, not by
		// its text.
		assertEquals(R.id.goodbye_toast_layout_root, ShadowToast.getLatestToast().getView().getId());
		assertTrue(main.isFinishing());
		controller.pause();
		// After Exit the stored URL is HOME_URL even though the news page had finished, so the
		// next launch starts at home.
		assertEquals(HOME_URL, storedUrl());
	}

	@Test
	public void linksDialMailLoadOrWaitForNetworkAndAreTracked() {
		launch();
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// true means Main handled the link itself rather than letting the WebView load it.
		assertTrue(client.shouldOverrideUrlLoading(webview, "tel:5550100"));
		// getNextStartedActivity removes each intent as it returns it, so the mail intent below is
		// read next.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webview, "mailto:info@sample-portal.example"));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the actual send intent in its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "info@sample-portal.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// While online, a link on the site is left to the WebView.
		assertFalse(client.shouldOverrideUrlLoading(webview, HOME_URL + "/news"));
		goOffline();
		// Offline, even an outside link is intercepted: a toast appears and nothing new loads, so
		// the last loaded URL stays HOME_URL.
		assertTrue(client.shouldOverrideUrlLoading(webview, "http://elsewhere.example/"));
		assertEquals("Sorry, network not currently available.", ShadowToast.getTextOfLatestToast());
		assertEquals(HOME_URL, shadowOf(webview).getLastLoadedUrl());
		assertTrue(hits().contains("event UA-00000000-0 android_app/navigation http://elsewhere.example/ -1"));
		// One navigation event for each of the four shouldOverrideUrlLoading calls above, whether
		// or not Main handled the link itself.
		assertEquals(4, hits().stream().filter(hit -> hit.startsWith("event UA-00000000-0 android_app/navigation ")).count());
	}

	@Test
	public void loadErrorShowsToastAndOfflineLoadsBundledCopy() {
		launch();
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// Online, a load error only shows a toast and does not load anything new.
		client.onReceivedError(webview, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", HOME_URL + "/news");
		assertEquals("Error loading page.  Please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(HOME_URL, shadowOf(webview).getLastLoadedUrl());
		goOffline();
		// The same error while offline loads the bundled copy instead.
		client.onReceivedError(webview, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", HOME_URL + "/news");
		assertEquals("Error loading page due to network failure.  Loading local copy.", ShadowToast.getTextOfLatestToast());
		assertEquals(LOCAL_STATIC_SITE, shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void closingStopsTracker() {
		launch();
		controller.pause().stop().destroy();
		// Destroying the activity stops the tracker; the stub logs its account before clearing it.
		assertTrue(hits().contains("stop: UA-00000000-0"));
	}
}
