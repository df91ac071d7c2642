/*
 * Package-private shared state for service clients: one OkHttpClient with a 10 s connect timeout,
 * an executor, and per-service version numbers in the "SSServiceApiVersion" preferences. init must
 * run before versions are read or saved; until then getSavedVersion returns 0 and saveVersion
 * drops the value.
 */
package kr.co.sysavan.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspatcher.StoragePaths;

/**
 * What the service clients share: the HTTP client, an executor for clients made before init,
 * and the schema version each client saved.
 */
class ServiceApi {
	static boolean initialized = false;
	static ThreadPoolExecutor executor = new StoragePaths("sssapi");
	private static Context appContext = null;
	private static final OkHttpClient client = new OkHttpClient();

	static {
		client.setConnectTimeout(10, TimeUnit.SECONDS);
	}

	static synchronized void init(Context context) {
		// Only the first call counts; later contexts are ignored and initialized stays true.
		if (appContext == null) {
			// The application context is kept, so the static field holds no activity.
			appContext = context.getApplicationContext();
			initialized = true;
		}
	}

	private static SharedPreferences getPreferences() {
		return appContext == null ? null : appContext.getSharedPreferences("SSServiceApiVersion", Context.MODE_PRIVATE);
	}

	static int getSavedVersion(String service) {
		SharedPreferences prefs = getPreferences();
		return prefs == null ? 0 : prefs.getInt(service, 0);
	}

	static void saveVersion(String service, int version) {
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			prefs.edit().putInt(service, version).commit();
		}
	}

	/** A request task for url: a form POST when body is given, a GET otherwise. */
	static HttpTask createRequest(Context context, String url, RequestBody body, HttpTask.ResponseCallback callback) {
		// Every task shares the one client, so its connect timeout applies to all requests.
		HttpTask task = new HttpTask(context, client);
		task.configure(url, body, callback);
		return task;
	}
}
