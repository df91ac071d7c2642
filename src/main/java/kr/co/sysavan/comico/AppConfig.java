/*
 * Global mutable settings reached by static access: the Application classes write the fields at
 * start-up, and the rest of the app reads them or calls the getters, which join baseUrl with a
 * path. Nothing here synchronizes or checks values, so each field stays null or false until
 * assigned, and a read before then sees that default.
 */
package kr.co.sysavan.comico;

import android.content.Intent;

import org.json.JSONObject;

import kr.co.sysavan.ssiap.PurchaseManager;

/**
 * App-wide settings, filled by the Application classes. The URL getters read baseUrl at call time,
 * since the developer option can change it.
 */
public class AppConfig {
	/**
	 * Produces a new Intent on demand; paymentListener holds one, or null until assigned.
	 */
	public interface IntentFactory {
		Intent createIntent();
	}

	public static boolean useGuts19 = false;
	public static boolean analyticsEnabled = false;
	public static boolean pushEnabled = false;
	public static boolean debugMode = false;
	public static boolean loggedIn = false;
	public static JSONObject cachedUser = null;

	public static String gutsServerUrl = null;
	public static String djangoServerUrl = null;
	public static String baseUrl = null;
	public static String gutsName = null;
	public static String gutsKey = null;
	public static String versionName = null;
	public static String appIdGoogle = null;
	public static String pendingToken = null;
	public static String dbName = null;
	public static String storeName = null;
	public static PurchaseManager.StoreType store = null;
	public static IntentFactory paymentListener = null;

	public static String dailyComicPath = null;
	public static String freeComicPath = null;
	public static String storePath = null;
	public static String communityPath = null;
	public static String communityPathAlt = null;

	// tab pages
	public static String getDailyComicUrl() { return baseUrl + dailyComicPath; }
	/**
	 * Joins baseUrl with freeComicPath. While either field is still null, string concatenation
	 * puts the text "null" in its place, so baseUrl null and path "/x" give "null/x".
	 */
	public static String getStoreUrl() { return baseUrl + freeComicPath; }
	public static String getCommunityUrl() { return baseUrl + communityPath; }
	public static String getCommunityAltUrl() { return baseUrl + communityPathAlt; }
	public static String getChatUrl() { return baseUrl + storePath; }

	// other pages
	public static String getLoginUrl() { return baseUrl + "/login/"; }
	/**
	 * Only the login and charge pages end in a slash; bookset and lastpage do not, so whatever
	 * callers append must start with its own separator.
	 */
	public static String getChargeUrl() { return baseUrl + "/charge/"; }
	public static String getBooksetDetailUrl() { return baseUrl + "/bookset"; }
	public static String getLastPageUrl() { return baseUrl + "/lastpage"; }

	// JSON api; the callers append what follows
	public static String getBookshelfUrl() { return baseUrl + "/api/bookshelf/"; }
	/**
	 * Unlike getBookshelfUrl, these API paths end without a slash.
	 */
	public static String getBookInfoUrl() { return baseUrl + "/api/book_info"; }
	public static String getUserBalanceUrl() { return baseUrl + "/api/user_balance"; }
	public static String getBadgeNumberUrl() { return baseUrl + "/api/badge_number"; }
	public static String getUserInfoUrl() { return baseUrl + "/api/user_info"; }
	public static String getContactListUrl() { return baseUrl + "/api/contact_list"; }
	public static String getRegisterDeviceUrl() { return baseUrl + "/api/register_device"; }
	public static String getRestoreUrl() { return baseUrl + "/api/restore"; }
}
