/*
 * Records app events as JSON rows in a local SQLite table and uploads them in batches to a
 * configurable server URL. One shared instance comes from getInstance, and it must be initialized
 * first, because sendLogsToServer returns at once while dbHelper is null. Each log call builds a
 * JSON object. enqueueLog turns that object into an INSERT held in the static pendingQueries list.
 * sendLogsToServer runs those inserts, reads up to 50 of the oldest rows, marks them 'sending' and
 * posts them on the executor. The background task then deletes the rows on success or resets them
 * to 'queueing', and clears the sending flag under the instance lock. beginTracking and
 * endTracking measure how long any tracked object was active and log that time as a 'tts' event.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.DisplayMetrics;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebLog {

	private static String cachedDetail = null;

	/**
	 * Plain copy of the app and device fields, filled at the end of initialize and handed out by
	 * getInfo.
	 */
	public class DeviceInfo {
		public String appVersion = "";
		public String language = "";
		public String timezone = "";
		public String os = "";
		public String osVersion = "";
		public String country = "";
		public String device = "";
		public String model = "";
	}

	private static final String logTag = "ssweblog";
	private static WebLog instance = null;

	private Application application = null;

	private String cmsId = "";
	private String appId = "";
	private String serverUrl = "http://weblog.example/q.php";
	/**
	 * Minimum number of stored rows needed before an upload starts, and 0 turns uploading off. The
	 * count it is compared with comes from a query capped at 50 rows.
	 */
	private int sendThreshold = 0;
	private String appVersion = "";

	private LogDatabase dbHelper = null;

	private String deviceId = "";
	private String language = "";
	private String timezoneOffset = "";
	private String osName = "";
	private String osVersion = "";
	private String deviceName = "";
	private String deviceModel = "";
	private String variant = "";
	private String country = "";

	private boolean variantSet = false;

	DeviceInfo info = new DeviceInfo();

	/**
	 * Objects between beginTracking and endTracking. Keys are held weakly and values are always
	 * null, so only membership matters.
	 */
	private WeakHashMap<Object, Object> activeObjects = new WeakHashMap<Object, Object>();
	private long sessionStart = 0;
	/**
	 * Shared key used when a tracking call passes null, so all null callers count as one tracked
	 * object.
	 */
	private Object nullKey = new Object();
	/**
	 * Earliest time at which endTracking may log the tracked time again. Each log moves it 15
	 * minutes past that moment.
	 */
	private long nextFlushTime = 0;
	/**
	 * Milliseconds from sessions that ended before nextFlushTime, carried into the next logged
	 * total.
	 */
	private long accumulatedTime = 0;

	private ThreadPoolExecutor executor = new StoragePaths("SSWebLog");

	private OkHttpClient httpClient = new OkHttpClient();

	/**
	 * True while a batch is marked 'sending' and its upload is in progress, so a second call
	 * cannot read and send the same rows.
	 */
	boolean sending = false;

	/**
	 * Static INSERT statements not yet written to the database. Statements that fail stay here and
	 * are retried on the next flush.
	 */
	static List<String> pendingQueries = new ArrayList<String>();

	/**
	 * Creates the instance lazily on first call. This method is not synchronized.
	 */
	public static WebLog getInstance() {
		if (instance == null) {
			instance = new WebLog();
		}
		return instance;
	}

	/**
	 * Estimates the diagonal in inches from pixel counts divided by pixels per inch. For example,
	 * 1080x1920 px at 440 dpi gives about 2.45 x 4.36 in, a diagonal near 5.0, so false. 1200x1920
	 * px at 240 dpi gives 5 x 8 in, a diagonal near 9.4, so true.
	 */
	public static boolean isTablet(Context context) {
		// Compute screen size
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		float widthDpi = dm.xdpi;
		float heightDpi = dm.ydpi;
		float widthInches = screenWidth / widthDpi;
		float heightInches = screenHeight / heightDpi;
		float diagonalInches = (float) Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
		if (diagonalInches >= 6.9f) {
			return true;
		} else {
			return false;
		}
	}

	public static String getTimestamp() {
		String s = "";

		try {

			final Calendar c = Calendar.getInstance();
			// Uses local time. Locale.US keeps the digits ASCII, and 1 is added because Calendar
			// months start at 0. Any exception leaves the empty string.
			s = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
					c.get(Calendar.SECOND));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	public static synchronized String getVersionName(Context context) {
		// Returned unchanged when the package lookup throws.
		String ret = "0.0";
		try {
			ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return ret;
	}

	@Deprecated
	public static synchronized String getAppVersion(Context context) {
		return AppUtil.getDeviceId(context);
	}

	public synchronized String resolveVariant(String defaultVariant) {
		return variantSet ? defaultVariant : variant;
	}

	/**
	 * Tries to send straight away, so a lowered threshold takes effect without waiting for the
	 * next event.
	 */
	public synchronized void setSendThreshold(int i) {
		sendThreshold = i;
		sendLogsToServer();
	}

	public synchronized void initialize(Application application, String cmsId, String appId) {
		initialize(application, cmsId, appId, null);
	}

	/**
	 * Must run before the other methods that use application or dbHelper. Language and country are
	 * lower-cased with Locale.US so the result does not depend on the device locale.
	 */
	public synchronized void initialize(Application application, String cmsId, String appId, String variant) {
		this.application = application;
		this.cmsId = cmsId;
		this.appId = appId;

		appVersion = getVersionName(this.application);

		AppContext.setApplication(this.application);
		dbHelper = new LogDatabase(this.application);
		deviceId = AppUtil.getDeviceId(application);
		Locale mLocale = Locale.getDefault();
		language = mLocale.getLanguage().toLowerCase(Locale.US);
		country = mLocale.getCountry().toLowerCase(Locale.US);
		// Raw offset in seconds, ignoring daylight saving: UTC+9 gives 32400000 ms / 1000 =
		// "32400".
		timezoneOffset = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
		osName = "android";
		osVersion = String.valueOf(Build.VERSION.RELEASE);
		deviceName = Build.DEVICE;
		deviceModel = Build.MODEL;

		// Setup Variant name
		if (variant == null || variant.equals("")) {
			String newVariant;
			if (isTablet(this.application)) {
				newVariant = "galtab";
			} else {
				newVariant = "gals";
			}
			if (this.variant != null && !this.variant.equals("") && !this.variant.equals(newVariant)) {
				LogUtil2.logWarn(logTag, String.format(
						"Previous Variant is %s and new Variant is %s. Check it!", this.variant, newVariant));
			}
			this.variant = newVariant;
		} else {
			this.variant = variant;
		}

		info.appVersion = appVersion;
		info.country = country;
		info.language = language;
		info.os = osName;
		info.osVersion = osVersion;
		info.timezone = timezoneOffset;
		info.device = deviceName;
		info.model = deviceModel;
	}

	/**
	 * Adding the first object to an empty set starts a new session clock.
	 */
	public void beginTracking(Object context) {
		if (context == null) {
			context = nullKey;
		}
		synchronized (activeObjects) {
			if (activeObjects.isEmpty()) {
				sessionStart = System.currentTimeMillis();
			}
			activeObjects.put(context, null);
		}
	}

	/**
	 * Builds {event, time, key1: value1} and queues it. A JSONException only produces a debug
	 * message, and the event is dropped.
	 */
	public void logEvent(String eventId, String key1, Object value1) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("event", eventId);
			jsonObject.put("time", getTimestamp());
			jsonObject.put(key1, value1);
			String s = jsonObject.toString();
			enqueueLog(s);
		} catch (JSONException je) {
			LogUtil2.logDebug(logTag, String.format("invalid json : event_id(%s)", eventId));
		}
	}

	/**
	 * Same as the single-pair form. If key2 equals key1, value2 overwrites value1.
	 */
	public void logEvent(String eventId, String key1, Object value1, String key2, Object value2) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("event", eventId);
			jsonObject.put("time", getTimestamp());
			jsonObject.put(key1, value1);
			jsonObject.put(key2, value2);
			String s = jsonObject.toString();
			enqueueLog(s);
		} catch (JSONException je) {
			LogUtil2.logDebug(logTag, String.format("invalid json : event_id(%s)", eventId));
		}
	}

	/**
	 * Elapsed time is measured from sessionStart before taking the lock. A session ends only when
	 * this call removes the last tracked object, and an object that is not tracked changes
	 * nothing.
	 */
	public void endTracking(Object context) {
		if (context == null) {
			context = nullKey;
		}
		boolean empty = false;
		long now = System.currentTimeMillis();
		long elapsed = now - sessionStart;
		synchronized (activeObjects) {
			if (activeObjects.containsKey(context)) {
				activeObjects.remove(context);
				if (activeObjects.isEmpty()) {
					empty = true;
				}
			}
			if (empty) {
				// Restarting the clock here stops a later session from being measured from this
				// old start.
				sessionStart = now;
				// Example: with nextFlushTime already past, 30000 ms accumulated and 90000 ms
				// elapsed, 120 seconds is logged and the next log waits 15 minutes. Sessions
				// ending sooner only add to accumulatedTime.
				if (nextFlushTime < now) {
					nextFlushTime = now + (15 * 60 * 1000);

					long totalTime = accumulatedTime + elapsed;
					long seconds = totalTime / 1000;
					// Totals below 1 s or of a day or more are not logged, but accumulatedTime is
					// still reset.
					if (0 < seconds && seconds < 86400) { // 0~23:59:59
						logEvent("tts", "stime", seconds);
					}

					accumulatedTime = 0;

				} else {
					accumulatedTime += elapsed;
				}
			}
		}
	}

	public synchronized void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * Sends the "ubid" event once per install, using a flag in the preferences file named by
	 * logTag. Needs initialize to have set application.
	 */
	public synchronized void sendUbidIfNeeded() {
		SharedPreferences pref = application.getSharedPreferences(logTag, Context.MODE_PRIVATE);
		boolean sentUbid = pref.getBoolean("sent_ubid", false);
		if (!sentUbid) {
			logSimpleEvent("ubid");
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("sent_ubid", true);
			editor.commit();
		}
	}

	public void logSimpleEvent(String eventId) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("event", eventId);
			jsonObject.put("time", getTimestamp());
			String s = jsonObject.toString();
			enqueueLog(s);
		} catch (JSONException je) {
			LogUtil2.logDebug(logTag, String.format("invalid json : event_id(%s)", eventId));
		}
	}

	/**
	 * Runs each queued INSERT separately, opening and closing the database each time. Failed
	 * statements keep their order and replace the list.
	 */
	public synchronized void flushPendingQueries() {
		List<String> newPendingQueries = new ArrayList<String>();
		for (int i = 0; i < pendingQueries.size(); i++) {
			String query = pendingQueries.get(i);
			LogUtil2.logDebug(logTag, String.format("insert :%s", query));
			try {

				SQLiteDatabase mDb = dbHelper.getWritableDatabase();
				mDb.execSQL(query);
				mDb.close();

			} catch (SQLiteException e) {

				newPendingQueries.add(query);
				LogUtil2.logDebug(logTag, String.format("addLog - SQLiteException : %s", e.getMessage()));

			} catch (Exception e) {

				newPendingQueries.add(query);
				LogUtil2.logDebug(logTag, String.format("addLog - Exception : %s", e.getMessage()));

			}
		}
		pendingQueries.clear();
		pendingQueries.addAll(newPendingQueries);
	}

	/**
	 * Doubling quotes turns it's into it''s. The row starts with status 'queueing', and a send is
	 * attempted right after.
	 */
	public synchronized void enqueueLog(String data) {
		// Escape single quotes so the data stays inside the SQL string literal
		String query = String.format("INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')",
				LogDatabase.getTableName(), data.replace("'", "''"));
		pendingQueries.add(query);
		sendLogsToServer();
	}

	public synchronized void sendLogsToServer() {
		if (dbHelper == null) {
			return;
		}
		flushPendingQueries();
		boolean connected = UpdatePatcher.isNetworkConnected(application);
		// Nothing is sent when the threshold is 0, there is no network, or a batch is already out.
		// Queued inserts are still flushed above.
		if (sendThreshold != 0 && connected && !sending) {
			sending = true;
			String query = String.format("SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50",
					LogDatabase.getTableName());
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				Cursor cursor = db.rawQuery(query, null);
				// Example: with a threshold of 10 and only 7 rows, nothing is sent and the flag is
				// cleared again.
				if (cursor.getCount() >= sendThreshold) {
					cursor.moveToFirst();
					try {
						final JSONObject payload = new JSONObject();
						payload.putOpt("id", deviceId);
						payload.putOpt("cms_id", cmsId);
						payload.putOpt("app_id", appId);
						payload.putOpt("lang", language);
						payload.putOpt("timezone", timezoneOffset);
						payload.putOpt("os", osName);
						payload.putOpt("device", deviceName);
						payload.putOpt("model", deviceModel);
						payload.putOpt("os_ver", osVersion);
						payload.putOpt("app_ver", appVersion);
						payload.putOpt("country", country);
						payload.putOpt("variant", variant);
						JSONArray logs = new JSONArray();
						// Row ids of the first and last rows in the batch. The 'sending' update,
						// the later reset and the delete all use this inclusive range.
						int start = 0;
						int end = 0;
						for (int i = 0; i < cursor.getCount(); i++) {
							final String data = cursor.getString(1);
							if (i == 0) {
								start = cursor.getInt(0);
							}
							if (i == cursor.getCount() - 1) {
								end = cursor.getInt(0);
							}
							// A stored row that is not valid JSON throws JSONException. The catch
							// below clears the flag, and no rows are marked.
							logs.put(new JSONObject(data));
							cursor.moveToNext();
						}
						payload.putOpt("log", logs);
						// Rows are marked before the upload starts and are only ever removed by
						// the background task.
						String formatString = String.format(Locale.US,
								"UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d",
								LogDatabase.getTableName(), start, end);
						SQLiteDatabase wdb = dbHelper.getWritableDatabase();
						wdb.execSQL(formatString);
						wdb.close();

						final int start_ = start;
						final int end_ = end;
						final String logdata = payload.toString();
						// Runs the HTTP post off the calling thread. The final copies carry the
						// row range into the task.
						new BackgroundTask.SimpleTask() {

							@Override
							protected void runBackground() {
								RequestBody form = new FormEncodingBuilder() //
										.add("data", payload.toString()) //
										.build();
								Request r = new Request.Builder() //
										.url(serverUrl) //
										.post(form) //
										.build();
								boolean isOk = false;
								try {
									Response response = httpClient.newCall(r).execute();
									isOk = response.isSuccessful();
									response.body().close();
								} catch (Throwable e) {
									LogUtil2.logErrorWithThrowable(logTag, "", e);
								}
								// The default resets the rows to 'queueing' so a failed or thrown
								// upload is retried later. Only a successful response deletes
								// them.
								String query;
								query = String.format(Locale.US,
										"UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d",
										LogDatabase.getTableName(), start_, end_);

								if (isOk) {
									query = String.format(Locale.US,
											"DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d",
											LogDatabase.getTableName(), start_, end_);
								}
								// Locks the same instance that the synchronized methods use, so
								// this update and the flag reset cannot interleave with
								// sendLogsToServer.
								synchronized (WebLog.getInstance()) {
									SQLiteDatabase db = dbHelper.getWritableDatabase();
									db.execSQL(query);
									db.close();
									sending = false;
								}
							}
						}.executeOnExecutor(executor, new Void[0]);
					} catch (JSONException e) {
						sending = false;
					}
				} else {
					sending = false;
				}
				cursor.close();
				db.close();
			} catch (SQLiteException e) {
				LogUtil2.logDebug(logTag, String.format("sqliteexception in sendLogToServer : %s", e.getMessage()));
				sending = false;
			}
		}
	}

	public synchronized void setAppVersion(String version) {
		this.appVersion = version;
	}

	/**
	 * Returns the shared object itself, which initialize overwrites field by field.
	 */
	public DeviceInfo getInfo() {
		return info;
	}
}
