/*
 * Runs Main once under Robolectric with native graphics: it prints the title, the URL the WebView
 * last loaded and the options menu titles, saves a PNG of the window, then closes the activity and
 * prints the analytics lines logged under the tracker's tag. main runs the start test through
 * JUnitCore, so it works outside a test suite and gives the result back as an exit code. The
 * screenshot is drawn while the activity is still resumed, and the log is read only after destroy,
 * so the tracker's stop line is included.
 */
package com.garrivel.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches Main in Robolectric as Android would, prints what the screen holds and
 * writes target/screenshot.png. Not a test: run it with mvn -q test-compile exec:java@start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	public static void main(String[] args) {
		// JUnitCore runs start under the class's @RunWith runner, so Robolectric sets up its
		// Android environment as it would for any test; failures are collected in the Result, not
		// thrown.
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exits with 0 only when the test passed, otherwise 1, so the calling shell or Maven step
		// sees a failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// setup takes the activity through create, start and resume, so the WebView has been given
		// its first URL before it is read.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		WebView webview = main.findViewById(R.id.webview);
		System.out.println("Title: " + main.getTitle());
		System.out.println("WebView loaded: " + shadowOf(webview).getLastLoadedUrl());
		Menu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu item: " + menu.getItem(i).getTitle());
		}
		View decor = main.getWindow().getDecorView();
		// The view was laid out by setup, so it has a real size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
		controller.pause().stop().destroy();
		// Read after destroy so the stop hit logged on close appears with the others.
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			System.out.println("Analytics: " + hit.msg);
		}
	}
}
