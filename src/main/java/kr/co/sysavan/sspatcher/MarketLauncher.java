/*
 * Turns a market code and an id into an ACTION_VIEW link and starts it, returning whether an
 * activity accepted it.
 */
package kr.co.sysavan.sspatcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens the app's page in a store. Market codes: 0 none; 2..5 stores that address an app by
 * its package name (2 = Google Play); any other code a store that addresses it by its own id,
 * given as a link. Only Google Play has a web page to fall back to.
 */
public class MarketLauncher {
	public static final int NONE = 0;
	public static final int GOOGLE_PLAY = 2;

	/** The store the build for cmsId is published in; this app is published on Google Play. */
	public static int findMarket(String cmsId) {
		// Only whether cmsId is empty matters; any non-empty value gives GOOGLE_PLAY.
		return TextUtils.isEmpty(cmsId) ? NONE : GOOGLE_PLAY;
	}

	/**
	 * @param id package name (codes 2..5) or the store's link for the app (other codes)
	 * @param newTask start the store in a new task (needed from a non-Activity context)
	 * @param storeAppOnly do not fall back to the web page when no store app handles the link
	 */
	public static boolean launch(Context context, int market, String id, boolean newTask, boolean storeAppOnly) {
		if (market == NONE || TextUtils.isEmpty(id)) {
			return false;
		}
		boolean byPackage = (2 <= market && market <= 5);
		String link = byPackage ? "market://details?id=" + id : id;
		if (start(context, link, newTask)) {
			return true;
		}
		// The web page fallback runs only for GOOGLE_PLAY and only after the store link found no
		// activity; codes 3..5 and the link-based codes get a single try.
		return market == GOOGLE_PLAY && !storeAppOnly
				&& start(context, "https://play.google.com/store/apps/details?id=" + id, newTask);
	}

	private static boolean start(Context context, String link, boolean newTask) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogUtil2.logError("MarketLauncher", "no activity for " + link);
			return false;
		}
	}
}
