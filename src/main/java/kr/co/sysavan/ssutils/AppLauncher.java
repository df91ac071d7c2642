/*
 * Opens another app from a run string. A string containing ":" is viewed as a link. Any other
 * string is taken as a package name and launched directly, and it falls back to the Google Play
 * page when no launch intent exists.
 */
package kr.co.sysavan.ssutils;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import kr.co.sysavan.sspatcher.MarketLauncher;

/**
 * Starts another app from a web page's "run" command.
 */
public class AppLauncher {
	private static final String TAG = "AppLauncher";

	/**
	 * runinfo is a link (scheme://...) that the other app handles, or its package name. An app
	 * that is not installed is opened in the store instead.
	 */
	public static void runApp(String runinfo) {
		Application app = AppContext.getApp();
		// No application context or an empty string means there is nothing to start, so the call
		// returns without any effect.
		if (app == null || TextUtils.isEmpty(runinfo)) {
			return;
		}
		Intent intent;
		if (runinfo.contains(":")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(runinfo));
		} else {
			intent = app.getPackageManager().getLaunchIntentForPackage(runinfo);
			// The package manager returns null for a package that has no launcher entry, and that
			// is the case sent to the store.
			if (intent == null) {
				MarketLauncher.launch(app, MarketLauncher.GOOGLE_PLAY, runinfo, true, true);
				return;
			}
		}
		// The start comes from the Application context rather than an activity, so Android
		// requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			app.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "cannot run " + runinfo, e);
		}
	}
}
