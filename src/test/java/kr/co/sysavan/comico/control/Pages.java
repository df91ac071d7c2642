/*
 * Gives the WebView tests a Robolectric shadow that keeps javascript: calls apart from page loads
 * and a TapjoyManager shadow that records its calls. It also has helpers that find a screen's
 * WebView, follow links through its WebViewClient, report a finished load and run chains of
 * started screens. Tests register both shadows in @Config; scripts and follow then read and drive
 * the same WebView.
 */
package kr.co.sysavan.comico.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import host.Start;
import kr.co.sysavan.comico.TapjoyManager;

/**
 * The tests' side of a page: a tab's WebView, a link followed as the page would (through the app's own WebViewClient),
 * a page that has finished loading, and what the TapjoyManager stand-in was handed.
 */
public class Pages {
	/** As on a phone, a javascript: URL runs in the page and leaves the page's URL as it was. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		/**
		 * The last URL loaded that was not javascript:, which getUrl reports while a script was
		 * the last load.
		 */
		private String page;
		/** The scripts run in the page, oldest first. */
		public final List<String> scripts = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			super.loadUrl(url, headers);
			// 11 is the length of "javascript:", so the script text is kept without the prefix.
			if (url.startsWith("javascript:")) scripts.add(url.substring(11));
			else page = url;
		}

		@Implementation
		protected String getUrl() {
			String url = super.getUrl();
			// After loading a page and then javascript:f(), getUrl still gives the page's URL;
			// null is passed through when nothing was loaded.
			return url != null && url.startsWith("javascript:") ? page : url;
		}
	}

	/** Records what the offer-wall stand-in is handed. */
	@Implements(TapjoyManager.class)
	public static class OfferWall {
		/**
		 * Static, so it is shared by every test in the run; tests that check it clear it first.
		 */
		public static final List<String> calls = new ArrayList<>();

		@Implementation
		public void showOffers2() { calls.add("offers"); }

		@Implementation
		public void handleUrl(String url) { calls.add(url); }
	}

	/** Follows the screens started from this intent, as the platform starts them; returns the last one. */
	public static Activity open(Intent intent) throws Exception {
		Activity activity = null;
		// Each step builds, sets up and shows the screen the intent names, then takes the next
		// intent that screen started; the loop ends when one starts nothing, and a null first
		// intent returns null.
		for (; intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
			Start.settle(300);
		}
		return activity;
	}

	public static WebView page(TabActivity frame) {
		return Start.find(frame.getTabHost().getCurrentView(), WebView.class);
	}

	public static WebView page(Activity activity) {
		return Start.find(activity.getWindow().getDecorView(), WebView.class);
	}

	public static List<String> scripts(WebView page) {
		return ((PageWebView) Shadow.extract(page)).scripts;
	}

	/** Follows a link in the page, then runs the main looper while the app's work comes back. */
	public static void follow(WebView page, String url) throws InterruptedException {
		// Calls shouldOverrideUrlLoading directly, as the WebView would for a link, and ignores
		// its return value; the 200 ms settle lets posted work run.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		Start.settle(200);
	}

	/** The page has finished loading, with these entries (oldest first) added to its history. */
	public static void loaded(WebView page, String... history) {
		// Pushes each given URL onto the history before calling onPageFinished with the last
		// loaded URL.
		for (String url : history) shadowOf(page).pushEntryToHistory(url);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
	}
}
