/*
 * Runs the app's startup update and event-popup cycle through a lazily created singleton.
 * changeState posts each step to the main-thread handler, and each step picks the next one. The
 * steps read the cached version JSON, download a fresh copy, then fetch the list file and hand old
 * and new list data to a caller callback that fills a DiffResult. The files named there are
 * downloaded into internal storage and checked by MD5, and the last step shows update notices and
 * calls the ready callback. Event popups come from the same version JSON; EventConfig filters them
 * and keeps per-event exposure state in an SQLite table. Callers need setApplication, then
 * initialize, then setActivity and start.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.ssutils.R;
import kr.co.sysavan.sspatcher.popup.ImagePopupView;

public class UpdatePatcher {
	/**
	 * Wraps a JSONObject so that each lookup first tries the language-suffixed key "key.lang" and
	 * falls back to the plain key. For example, with languageCode "ko", optString("notice", "")
	 * returns the value of "notice.ko" if that key exists and "notice" otherwise. Readers for
	 * nested objects keep the same language code.
	 */
	class JsonConfigReader {
		private JSONObject json;
		private String languageCode;
		public JsonConfigReader(JSONObject json, String languageCode) {
			this.json = json;
			this.languageCode = languageCode;
		}
		/**
		 * The fallback happens only when the suffixed key is absent. If "key.lang" exists but
		 * holds a value that cannot be read as a number, the default comes back and the plain key
		 * is not consulted. The other opt methods below follow the same rule.
		 */
		public double optDouble(String key, double defaultValue) {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.optDouble(key2, defaultValue);
			} else {
				return json.optDouble(key, defaultValue);
			}
		}
		public int optInt(String key, int defaultValue) {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.optInt(key2, defaultValue);
			} else {
				return json.optInt(key, defaultValue);
			}
		}
		public long optLong(String key, long defaultValue) {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.optLong(key2, defaultValue);
			} else {
				return json.optLong(key, defaultValue);
			}
		}
		/**
		 * Unlike the opt methods, the get methods throw JSONException when neither key exists or
		 * the value has the wrong type. parseVersionInfo relies on this to reject incomplete
		 * entries.
		 */
		public Object get(String key) throws JSONException {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.get(key2);
			} else {
				return json.get(key);
			}
		}
		public String optString(String key, String defaultValue) {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.optString(key2, defaultValue);
			} else {
				return json.optString(key, defaultValue);
			}
		}
		public boolean optBoolean(String key, boolean defaultValue) {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.optBoolean(key2, defaultValue);
			} else {
				return json.optBoolean(key, defaultValue);
			}
		}
		public boolean getBoolean(String key) throws JSONException {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.getBoolean(key2);
			} else {
				return json.getBoolean(key);
			}
		}
		public double getDouble(String key) throws JSONException {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.getDouble(key2);
			} else {
				return json.getDouble(key);
			}
		}
		public int getInt(String key) throws JSONException {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.getInt(key2);
			} else {
				return json.getInt(key);
			}
		}
		public JSONArray getJSONArray(String key) throws JSONException {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.getJSONArray(key2);
			} else {
				return json.getJSONArray(key);
			}
		}
		/**
		 * Throws when neither key holds a JSON object. parseVersionInfo uses it for sections that
		 * must be present, such as app_info, dialog and expose.
		 */
		public JsonConfigReader getReader(String key) throws JSONException {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return new JsonConfigReader(json.getJSONObject(key2), languageCode);
			} else {
				return new JsonConfigReader(json.getJSONObject(key), languageCode);
			}
		}
		public long getLong(String key) throws JSONException {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.getLong(key2);
			} else {
				return json.getLong(key);
			}
		}
		public String getString(String key) throws JSONException {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.getString(key2);
			} else {
				return json.getString(key);
			}
		}
		public Object opt(String key) {
			String key2 = String.format("%s.%s", key, languageCode);
			if(json.has(key2)) {
				return json.opt(key2);
			} else {
				return json.opt(key);
			}
		}
		public JSONArray optJSONArray(String key) {
			String key2 = String.format("%s.%s", key, languageCode);
            if(json.has(key2)) {
                return json.optJSONArray(key2);
            } else {
                return json.optJSONArray(key);
            }
		}
		/**
		 * Returns null only when neither the suffixed nor the plain key exists, which lets
		 * parseVersionInfo treat the condition section as optional.
		 */
		public JsonConfigReader optReader(String key) {
			String key2 = String.format("%s.%s", key, languageCode);
            if(json.has(key2)) {
                return new JsonConfigReader(json.optJSONObject(key2), languageCode);
            } else if(json.has(key)) {
                return new JsonConfigReader(json.optJSONObject(key), languageCode);
            } else {
                return null;
            }
		}
	}
	/**
	 * Which fields are filled depends on type. Alert uses the text fields. Image uses the image
	 * fields and the two hotspot rectangles, which parseVersionInfo builds from [x, y, width,
	 * height] arrays and showEventOverlay passes to ImagePopupView.addHotspot.
	 */
	public class DialogConfig {
		public DialogType type;
		// alert
		public String title;
		public String message;
		public String okButtonText;
		public String closeButtonText;
		// image
		public String imageLocalPath;
		public String imageUrl;
		public String imageChecksum;
		public Rect okRect;
		public Rect closeRect;
	}
	/**
	 * One targeted popup event read from the version JSON. Its exposure history lives in the
	 * EventDatabase table as one row per _event_id. _data holds a value whose meaning depends on
	 * exposeType, and _attime holds the millisecond time of the last write, which shouldShow uses
	 * as a one-hour cooldown.
	 */
	public static class EventConfig {
		public static final String KEY_CHECK_SCHEME = "check_scheme";
		public static final String KEY_INSTALLED = "installed";
		public static final String KEY_RUN_INSTALLED_APP = "run_installed_app";
		public static final String KEY_PAID = "paid";

        public static final String KEY_TIMEZONE = "timezone";
        public static final String KEY_LANGUAGE = "language";
        public static final String KEY_TITLE = "title";
        public static final String KEY_MESSAGE = "message";
        public static final String KEY_OK_BTN = "ok_btn";
        public static final String KEY_CLOSE_BTN = "close_btn";
        public static final String KEY_EVENT_ID = "event_id";
        public static final String KEY_START_DATE = "start_date";
        public static final String KEY_END_DATE = "end_date";
        public static final String KEY_URL = "url";
        public static final String KEY_URL_IN_APP = "url_in_app";
		public static final String KEY_EXPOSE = "expose";
		public static final String KEY_TYPE = "type";
		public static final String VALUE_TIMES = "times";
		public static final String VALUE_PERIOD = "period";
		public static final String VALUE_UNTIL_OK = "until_ok";
		public static final String KEY_VALUE = "value";
		public static final String KEY_DIALOG = "dialog";
		public static final String KEY_DIALOG_TYPE = "type";
		public static final String VALUE_ALERT = "alert";
		public static final String VALUE_IMAGE = "image";
		public static final String KEY_DIALOG_OK_BTN = "ok_btn";
		public static final String KEY_DIALOG_CLOSE_BTN = "close_btn";
        public static final String KEY_OK_RECT = "ok_rect";
        public static final String KEY_CLOSE_RECT = "close_rect";
		public static final String KEY_CONDITION = "condition";

        public String eventId;
        /**
         * startDate and endDate must be 14-digit yyyyMMddHHmmss strings, because shouldShow parses
         * them as longs and compares them with the current local time in the same form. Both
         * bounds are inclusive.
         */
        public String startDate;
        public String endDate;
		/**
		 * shouldShow may overwrite this with checkScheme, so the OK action opens the installed app
		 * instead of the configured link.
		 */
		public String url;
		/**
		 * For Period this is a number of hours added to the exposure time. For Times it is the
		 * total number of showings allowed.
		 */
		public int exposeValue;
		public Boolean urlInApp;
		public ExposeType exposeType;
		public DialogConfig dialog;
		public String checkScheme;
		/**
		 * Read by shouldShow: "both" skips the installed check, "installed" requires a handler for
		 * checkScheme, and any other value, including the parse default "not", requires that no
		 * handler exists.
		 */
		public String installedFilter;
		public String paidFilter;
		public boolean runInstalledApp;

		/**
		 * Upserts this event's row: a SELECT decides between UPDATE and INSERT. Every write stores
		 * the current millisecond time in _attime, so both recordExposure and onOkClicked restart
		 * the one-hour cooldown. The writable handle is closed before returning.
		 */
		private void saveState(String data) {
			long now = System.currentTimeMillis();
            String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventDatabase.getTableName());
            SQLiteDatabase db = UpdatePatcher.getInstance().getDatabase(false);
            Cursor cursor = db.rawQuery(query, new String[] { eventId });
            boolean exists = (cursor.getCount() != 0);
            cursor.close();
            String queryUpdate;
            Object[] bindArgs;
            if(exists) {
                queryUpdate = String.format(Locale.US,"UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?",
                        EventDatabase.getTableName());
                bindArgs = new Object[] { data, String.valueOf(now), eventId };
            } else {
                queryUpdate = String.format(Locale.US,"INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)",
                        EventDatabase.getTableName());
                bindArgs = new Object[] { eventId, data, String.valueOf(now) };
            }
            db.execSQL(queryUpdate, bindArgs);
            db.close();
		}
		/**
		 * Computes the new _data after the event has been shown. For Period it is a yyyyMMddHHmmss
		 * deadline exposeValue hours from now; with 24 it is the same clock time on the next day.
		 * For Times it is the remaining count: a value of 3 stores "2" on the first showing, then
		 * "1", then "0". For UntilOk it stores "0", which means shown but not yet confirmed.
		 */
		public void recordExposure() {
			String data = null;
			switch(exposeType) {
				case Period: {
					Calendar calendar = Calendar.getInstance();
					// Calendar.add carries the overflow into day, month and year, so a large hour
					// count still yields a valid deadline.
					calendar.add(Calendar.HOUR_OF_DAY, exposeValue);
					data = String.format(Locale.US,"%04d%02d%02d%02d%02d%02d",
							calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH),
							calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE),
							calendar.get(Calendar.SECOND));
				} break;
				case Times: {
                    String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?",
                            EventDatabase.getTableName());
                    SQLiteDatabase db = UpdatePatcher.getInstance().getDatabase(true);
                    Cursor cur = db.rawQuery(query, new String[] { eventId });
                    if(cur.getCount() != 0) {
                        cur.moveToFirst();
                        data = cur.getString(1);
                    }
                    cur.close();
                    db.close();
					// With no row yet, this first showing uses up one of the exposeValue showings.
					// Otherwise the stored remaining count is decremented.
					if(data==null) {
						data = String.valueOf(exposeValue - 1);
					} else {
						data = String.valueOf(Long.parseLong(data) - 1);
					}
				} break;
				case UntilOk: {
					data = "0";
				} break;
				default:
					break;
			}
			saveState(data);
		}
		/**
		 * Checks whether this app itself declares an activity for the URI. The VIEW intent is
		 * restricted to the own package, and each result is compared by package name. Any
		 * exception is logged and counted as not handled.
		 */
		private static boolean canHandleScheme(String scheme) {
			try {
				Context context = AppContext.get();
				String packageName = context.getPackageName();
				Intent actionIntent = new Intent("android.intent.action.VIEW", Uri.parse(scheme));
				actionIntent.setPackage(packageName);
				List<ResolveInfo> data = context.getPackageManager().queryIntentActivities(actionIntent, 0);
				for(ResolveInfo info : data) {
					if(packageName.equals(info.activityInfo.packageName)) {
                        return true;
					}
				}
			} catch(Exception e) {
				LogUtil2.logErrorWithThrowable(TAG, "", e);
			}
			return false;
		}
		/**
		 * Applies gates in a fixed order and returns at the first that fails. The order is
		 * installed-app filter, paid filter, date window, first-launch grace period, the stored
		 * exposure row with its one-hour cooldown, and finally the per-type rule. The now argument
		 * is only used for the cooldown; the date window uses the device's local calendar time.
		 */
		public boolean shouldShow(long now, boolean skipCheckFirstLaunchTime) {
			Context context = AppContext.get();

			if(!TextUtils.isEmpty(checkScheme) && context != null) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkScheme));
					List<ResolveInfo> data = context.getPackageManager().queryIntentActivities(intent, 0);
					boolean installed = !data.isEmpty();
					LogUtil2.logDebug(TAG, "CheckUrlScheme : " + checkScheme + " -> installed : " + installed);
					// The result is true when at least one activity on the device resolves
					// checkScheme. With installedFilter "installed" the event needs that to be
					// true. With any value other than "both" it needs that to be false.
					if(!"both".equalsIgnoreCase(installedFilter)) {
						if("installed".equalsIgnoreCase(installedFilter) != installed) {
							return false;
						}
					}
					// This mutates the event itself, so the replaced url stays in effect for later
					// dialogs built from the same EventConfig.
					if(installed && runInstalledApp) {
						url = checkScheme;
					}
				} catch(Exception e) {
					LogUtil2.logErrorWithThrowable(TAG, "CheckUrlScheme Exception", e);
				}
			}

			// Mirrors the installed filter: "paid" requires a paid user, "both" or empty skips the
			// check, and any other value requires a non-paid user.
			if(!TextUtils.isEmpty(paidFilter) && !"both".equalsIgnoreCase(paidFilter)) {
				if("paid".equalsIgnoreCase(paidFilter) != AppProperties.isPaidUser(context)) {
					return false;
				}
			}

			// Builds the local time as a fixed-width yyyyMMddHHmmss number. Because the most
			// significant fields come first and every field is zero-padded, numeric order matches
			// time order, so plain long comparison works against startDate, endDate and Period
			// deadlines.
			Calendar calendar = Calendar.getInstance();
			String currentTime = String.format(Locale.US,"%04d%02d%02d%02d%02d%02d",
					calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH)+1), calendar.get(Calendar.DAY_OF_MONTH),
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.SECOND));
			long nowTime =Long.parseLong(currentTime);
			if(nowTime < Long.parseLong(startDate) || Long.parseLong(endDate) < nowTime) {//현재시간이 start-end 사이에 있는가
				return false;
			}
			// Callers that pass true skip the grace period and the stored exposure history, so an
			// event inside its date window is always reported as showable.
			if(skipCheckFirstLaunchTime) {
				return true;
			}

            // When skipFirstCheck is on, an event whose link this app cannot open itself is hidden
            // during the first six hours after first launch (21,600,000 ms). Events with an empty
            // url, or one this app handles, are not affected.
            if(UpdatePatcher.getInstance().isSkipFirstCheck()) {
                long launchedMsec = System.currentTimeMillis() - UpdatePatcher.getInstance().getFirstLaunchTime();
                if(!TextUtils.isEmpty(url)) {
                    if(!canHandleScheme(url) && launchedMsec < 6 * 3600 * 1000L) { // 6시간전;
                        return false;
                    }
                }
            }
			String currentData = null;
			String lastExposedTime = null;
			String sql = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventDatabase.getTableName());
			SQLiteDatabase db = UpdatePatcher.getInstance().getDatabase(true);
			Cursor cur = db.rawQuery(sql, new String[] { eventId });
			if(cur.getCount() != 0) {
				cur.moveToFirst();
				currentData = cur.getString(1);
				lastExposedTime = cur.getString(2);
			}
			cur.close();
			db.close();
			long currentCountOrTime = 0;
			long lastExposedTimeValue = 0;
			// When no row exists, Long.parseLong(null) throws NumberFormatException and both
			// values stay 0. The null check below then reports the event as never shown. If _data
			// parses but _attime does not, the count is reset to 0 and the cooldown time stays 0.
			try {
				currentCountOrTime = Long.parseLong(currentData);
				lastExposedTimeValue = Long.parseLong(lastExposedTime);
			} catch(NumberFormatException e) {
				currentCountOrTime = 0;
			}
			// No stored row means the event has never been shown, so it is showable regardless of
			// type.
			if(currentData==null && lastExposedTime==null) {
				return true;
			}
			// Enforces a one-hour gap after the last write. For example, a row written at time T
			// keeps the event hidden until now exceeds T + 3,600,000 ms.
			if(lastExposedTimeValue + 60 * 60 * 1000L >= now) { //마지막 보여지고 60분
				return false;
			}
			boolean result = false;
			switch(exposeType) {
				case Period: {
					// Period shows again once the current time passes the stored deadline, Times
					// while the remaining count is above zero, and UntilOk while the stored value
					// is "0". onOkClicked changes that value to "1", which stops UntilOk events
					// for good.
					if(nowTime > currentCountOrTime) {
						result = true;
					}
				} break;
				case Times: {
					if(currentCountOrTime > 0L) {
						result = true;
					}
				} break;
				case UntilOk: {
					if(currentCountOrTime == 0) {
						result = true;
					}
				} break;
				default:
					break;
			}
			return result;
		}

		/**
		 * Only UntilOk events persist the click. Other types are limited by their count or
		 * deadline, so for them the click is only reported to WebLog.
		 */
		public void onOkClicked() {
			if(exposeType == ExposeType.UntilOk) {
				saveState("1");
			}
			WebLog.getInstance().logEvent("patcher_event", "event_id", eventId, "button", "ok");
		}
		public void onCloseClicked() {
			WebLog.getInstance().logEvent("patcher_event", "event_id", eventId, "button", "close");
		}

	}
	/**
	 * Parsed form of version.json. Fields keep their defaults (-1 or empty) when the JSON omits
	 * them.
	 */
	public class VersionInfo {
        public static final String KEY_VERSION = "version";
        public static final String KEY_APP_INFO = "app_info";
        public static final String KEY_AD_INFO = "ad_info";
        public static final String KEY_NOTICE = "notice";
        public static final String KEY_EVENT = "event";
		public static final String KEY_LISTDATA = "listdata";
        public static final String KEY_URL = "url";
        public static final String KEY_CHECKSUM = "checksum";
        public static final String KEY_LOCALPATH = "localpath";
        public static final String KEY_UPDATE_URL = "update_url";
        public static final String KEY_FORCE_UPDATE = "force_update";
        public static final String KEY_ACTION_LOG_CNT_PER_ONCE = "action_log_cnt_per_once";
        public static final String KEY_START_DATE = "start_date";
        public static final String KEY_END_DATE = "end_date";
        public static final String KEY_TXT = "txt";
        public static final String KEY_POSITIVE_BTN_TXT = "positive_btn_txt";
        public static final String KEY_NEGATIVE_BTN_TXT = "negative_btn_txt";

        public ArrayList<EventConfig> events;
        /**
         * -1 means the field was missing and makes StateDownloadVersion end the cycle. 0 means
         * there is no list update and also ends it, after the JSON has been cached.
         */
        public int version = -1;
        public String notice = "";
		public String listUrl = "";
		public String listChecksum = "";
		public String listLocalPath = "";
        /**
         * Compared with the installed version in integer thousandths, so 1.25 becomes 1250.
         */
        public double appVersion = -1;
        public String updateUrl = "";
        /**
         * True only when force_update is exactly 1. It makes showNoticeDialogs show the blocking
         * update dialog.
         */
        public Boolean forceUpdate = false;
        public String appNotice = "";
		public int actionLogCountPerOnce = 0;
		public Object trackingTarget = this;
	}

	/**
	 * One file the download step must place at localPath under internal storage. replaceExisting
	 * decides whether a local copy with a different MD5 is deleted before the new download.
	 */
	public class FileEntry {
		public String url = "";
		public String checksum = "";
		public String localPath = "";
		public Boolean replaceExisting = true;
	}

	public interface ReadyCallback {
		/**
		 * 이 메소드는 메인 스레드에서 호출됩니다.
		 */
		public void onReady();
	}
	public interface FailureCallback {
		/**
		 * 이 메소드는 메인 스레드에서 호출됩니다.
		 */
		public void onFailure();
	}
    public interface ResultCallback {
        /**
         * 이 메소드는 메인 스레드에서 호출됩니다.
         */
        public void onResult(boolean isClick);
    }
    /**
     * Same role as DiffCallback, but StateDiffList continues to the download step by itself after
     * calling it, and the return value is ignored.
     */
    public interface BoxedDiffCallback {
		public Boolean onDiffBoxed(String newData, String oldData, DiffResult result);
	}
	/**
	 * Receives the new and previous list data and fills the DiffResult. The return value is
	 * ignored, and StateDiffList does not advance after calling it; queueImageEvents is the shown
	 * way to continue to downloading.
	 */
	public interface DiffCallback {
		public boolean onDiff(String newData, String oldData, DiffResult result);
	}
	/**
	 * Replaces diffing when useCustomCallback is set. The state machine stops after calling it,
	 * and the return value is ignored.
	 */
	public interface PatchCallback {
		public boolean onPatch(String newData, String oldData);
	}
	public interface ProgressCallback {
		/**
		 * current is the number of finished entries and total is the file count; both match the
		 * values sent to the progress bar.
		 */
		public void onProgress(int current, int total);
	}

	/**
	 * Accumulates the work for one update run. completedCount rises once for each entry that is
	 * skipped as outside internal storage, already current, or downloaded whether or not the
	 * download succeeded, so the run can reach completedCount >= files.size().
	 */
	public class DiffResult {
		public ArrayList<FileEntry> files;
		public ArrayList<String> removedPaths;
        public HashSet<String> seenKeys;
		public int completedCount;
		public DiffResult() {
			super();
			completedCount = 0;
			files = new ArrayList<UpdatePatcher.FileEntry>();
			removedPaths = new ArrayList<String>();
            seenKeys = new HashSet<String>();
		}
		public void addRemovedPath(String path) {
			removedPaths.add(path);
		}
		/**
		 * An empty localPath falls back to the url. Duplicates are detected by url + localPath, so
		 * a repeated pair is ignored and the first replaceExisting value wins. For example,
		 * addFile("img/a.png", md5, "", true) stores localPath "img/a.png", and a second identical
		 * call adds nothing.
		 */
		public void addFile(String url, String checksum, String localPath, Boolean replaceExisting) {
			if(TextUtils.isEmpty(localPath)) {
				localPath = url;
			}
            String fileEntryKey = url + localPath;
            if(!seenKeys.contains(fileEntryKey)) {
                seenKeys.add(fileEntryKey);
                FileEntry entry = new FileEntry();
                entry.url = url;
                entry.checksum = checksum;
                entry.localPath = localPath;
                entry.replaceExisting = replaceExisting;
                files.add(entry);
            }
		}
	}
	/**
	 * Content of the list file: a version number, which is -1 when missing, and an opaque data
	 * string passed unparsed to the diff callbacks.
	 */
	public class ListConfig {
        public static final String KEY_VERSION = "version";
        public static final String KEY_DATA = "data";

        public int version = -1;
        public String data = "";
	}
	public enum NetworkType {
		None,
		Airplane,
		Wifi,
		ThreeG
	}
	public enum ProgressStyle {
		ProgressBarType,
	    SpinType
	}

	/**
	 * Chosen by case-insensitive match of the expose type string in parseVersionInfo. It controls
	 * what recordExposure stores and how shouldShow reads it.
	 */
	enum ExposeType {
		Times, Period, UntilOk
	}
	public enum DialogType {
		Alert, Image
	}
	/**
	 * Normal order: Begin, CheckAirplainMode, CheckNetwork, DownloadVersion, DownloadList,
	 * DiffList, CheckFileAndDownload, End. Any failure jumps straight to End.
	 */
	enum UpdateState {
		StateNone, StateBegin, StateCheckAirplainMode, StateCheckNetwork, StateDownloadVersion, StateDownloadList, StateDiffList, StateCheckFileAndDownload, StateEnd
	}

	static final String TAG = "sspatcher";
    private final String VERSION_FILE_NAME = "version.json";
	private static UpdatePatcher instance = null;
	
	private String versionUrl = null;
	private UpdateState state = UpdateState.StateNone;

	private Application application = null;
	private Activity activity = null;

	private String cmsId = null;
	private String marketId = null;
	/**
	 * Every state step is posted here, so the steps and the dialogs they create run on the main
	 * thread in posting order.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private VersionInfo versionInfo = null;
	private ListConfig prevListConfig = null;
	private ListConfig latestListConfig = null;
	private ReadyCallback readyCallback = null;
	private BoxedDiffCallback boxedDiffCallback = null;
    private FailureCallback failureCallback = null;
	private ProgressCallback progressCallback = null;
    private ResultCallback resultCallback = null;
	private DiffCallback diffCallback = null;
	/**
	 * Created by start(). StateDiffList and StateCheckFileAndDownload dereference it, so start
	 * must have run before those states or queueImageEvents.
	 */
	private DiffResult diffResult = null;
	private boolean checkChecksum = true;
	private boolean showProgress = true;
	private ProgressDialog progressDialog = null;
    /**
     * Installed versionName as a number, set in initializeWithExtra. It is 0.0 when the name
     * cannot be parsed.
     */
    private double currentVersion = 0.0f;
    private EventDatabase eventDatabase = null;
	private boolean suppressFailureDialog = false;
	private boolean checkNotice = true;
	private boolean noticeShown = false;
	private ProgressStyle progressStyle = ProgressStyle.ProgressBarType;
	private boolean parallelDownload = true;
	private PatchCallback patchCallback = null;
	private boolean useCustomCallback = false;
    /**
     * Millisecond time of the first recorded launch, loaded by start() through loadFirstLaunchTime
     * and read by EventConfig.shouldShow for the six-hour grace period.
     */
    private long firstLaunchTime = 0;
    private boolean skipFirstCheck = false;
    private long startTime = System.currentTimeMillis();
    private static final String FIRST_LAUNCHED_TIME_KEY = "info_first_launched_time_millis";
	
	private UpdatePatcher() {
	}

	/**
	 * A mobile connection with subtype 0 is reported as None, as are any transport other than
	 * mobile or Wi-Fi and a missing active network.
	 */
	public static NetworkType getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if(connectivityManager==null) {
			return NetworkType.None;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo==null) {
			return NetworkType.None;
		}
		int type = networkInfo.getType();
		int subType = networkInfo.getSubtype();
		
		if(type==ConnectivityManager.TYPE_MOBILE) {
			if(subType!=0) {
				return NetworkType.ThreeG;
			} else {
				return NetworkType.None;
			}
		} else if(type==ConnectivityManager.TYPE_WIFI) {
			return NetworkType.Wifi;
		} else {
			return NetworkType.None;
		}
		
	}
	/**
	 * Lazily creates the single instance that the nested classes reach through getInstance. All
	 * configuration lives on this object.
	 */
	public static UpdatePatcher getInstance() {
		if(instance==null) {
			instance = new UpdatePatcher();
		}
		return instance;
	}
	
	/**
	 * Only the bar style updates. A spinner dialog keeps its message, and nothing happens when no
	 * dialog is showing.
	 */
	private void updateProgress(int value, int totalValue) {
		if(progressDialog==null) {
			return;
		}
		if(progressStyle==ProgressStyle.ProgressBarType) {
			progressDialog.setMessage(application.getString(R.string.sspatcher_patcher_updating_now));
			progressDialog.setMax(totalValue);
			progressDialog.setProgress(value);
		}
	}
	/**
	 * Builds a VersionInfo from version JSON, resolving localized keys for the device language.
	 * Any JSONException, including one from a single malformed event, discards the whole result
	 * and returns null. Events that do not target this device's timezone and language are left
	 * out.
	 */
	private VersionInfo parseVersionInfo(String versionData) {
		VersionInfo info = new VersionInfo();
		String languageCode = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
		// getRawOffset is in milliseconds and excludes daylight saving; dividing by 1000 gives
		// seconds. For example, UTC+9 gives 32400, which is the unit the timezone arrays are
		// matched in.
		int timezoneOffset = (TimeZone.getDefault().getRawOffset() / 1000);
    	JSONObject json;
    	try {
    		json = new JSONObject(versionData);
    		JsonConfigReader reader = new JsonConfigReader(json, languageCode);
            info.version = reader.optInt(VersionInfo.KEY_VERSION, -1);
            info.notice = reader.optString(VersionInfo.KEY_NOTICE, "");

            // list data infos
            JsonConfigReader listdataClass = reader.getReader(VersionInfo.KEY_LISTDATA);
            if(listdataClass != null) {
                info.listUrl = listdataClass.optString(VersionInfo.KEY_URL, "");
                info.listChecksum = listdataClass.optString(VersionInfo.KEY_CHECKSUM, "");
                info.listLocalPath = listdataClass.optString(VersionInfo.KEY_LOCALPATH, "");
            }

            // app infos.
            JsonConfigReader appInfoClass = reader.getReader(VersionInfo.KEY_APP_INFO);
            info.appNotice = appInfoClass.optString(VersionInfo.KEY_NOTICE, "");
            info.appVersion = appInfoClass.optDouble(VersionInfo.KEY_VERSION, -1.0);
            info.forceUpdate = (appInfoClass.optInt(VersionInfo.KEY_FORCE_UPDATE, 0) == 1);
            info.updateUrl = appInfoClass.optString(VersionInfo.KEY_UPDATE_URL, "");
			info.actionLogCountPerOnce = appInfoClass.optInt(VersionInfo.KEY_ACTION_LOG_CNT_PER_ONCE, 0);

            // event infos.
            JSONArray eventArray = reader.optJSONArray(VersionInfo.KEY_EVENT);
            info.events = null;
            if(eventArray!=null) {
            	ArrayList<EventConfig> evts = new ArrayList<EventConfig>();
				for(int i = 0; i < eventArray.length(); i++) {
					JsonConfigReader eventClass = new JsonConfigReader(eventArray.getJSONObject(i), languageCode);
                    EventConfig e = new EventConfig();

                    // valid counts the targeting dimensions that pass. A missing list passes
                    // automatically, and a list passes when any entry matches. Only 2, meaning
                    // both timezone and language pass, keeps the event. For example, timezones
                    // [32400] on a UTC+9 device with no language list gives 2.
                    JSONArray timezones = eventClass.optJSONArray(EventConfig.KEY_TIMEZONE);
                    JSONArray languages = eventClass.optJSONArray(EventConfig.KEY_LANGUAGE);
                    int valid = 0;
                    if(timezones!=null) {
                        for(int j = 0; j < timezones.length(); j++) {
                            int timezone = timezones.getInt(j);
                            if(timezone==timezoneOffset) {
                                valid ++;
                                break;
                            }
                        }
                    } else {
                        valid ++;
                    }

                    if(languages!=null) {
                        for(int j = 0; j < languages.length(); j++) {
                            String language = languages.getString(j);
                            if(language.compareToIgnoreCase(languageCode)==0) {
                                valid ++;
                                break;
                            }
                        }
                    } else {
                        valid ++;
                    }

                    if(valid != 2) {
                        continue;
                    }

                    e = new EventConfig();
                    e.eventId = eventClass.getString(EventConfig.KEY_EVENT_ID);
                    e.startDate = eventClass.getString(EventConfig.KEY_START_DATE);
                    e.endDate = eventClass.getString(EventConfig.KEY_END_DATE);
                    e.url = eventClass.optString(EventConfig.KEY_URL, "");
					e.urlInApp = eventClass.optBoolean(EventConfig.KEY_URL_IN_APP, false);

					// init default condition
					e.checkScheme = null;
					e.installedFilter = "not";
					e.runInstalledApp = false;
					e.paidFilter = "both";

					JsonConfigReader conditionReader = eventClass.optReader(EventConfig.KEY_CONDITION);
					if(conditionReader != null) {
						// get condition
						e.checkScheme = conditionReader.optString(EventConfig.KEY_CHECK_SCHEME, null);
						e.installedFilter = conditionReader.optString(EventConfig.KEY_INSTALLED, e.installedFilter);
						e.runInstalledApp = conditionReader.optBoolean(EventConfig.KEY_RUN_INSTALLED_APP, e.runInstalledApp);
						e.paidFilter = conditionReader.optString(EventConfig.KEY_PAID, e.paidFilter);
					}

                    JsonConfigReader dialogClass = eventClass.getReader(EventConfig.KEY_DIALOG);
                    String dialogType = dialogClass.getString(EventConfig.KEY_DIALOG_TYPE);
                    e.dialog = new DialogConfig();
                    // Image dialogs require image.localpath, checksum, url and close_rect; ok_rect
                    // is optional. Each rect is [x, y, width, height] converted to corner form.
                    // For example, [10, 20, 100, 40] becomes Rect(10, 20, 110, 60).
                    if(dialogType.compareToIgnoreCase(EventConfig.VALUE_IMAGE) == 0) {
                    	e.dialog.type = DialogType.Image;
                    	JsonConfigReader imageClass = dialogClass.getReader(EventConfig.VALUE_IMAGE);
                        e.dialog.imageLocalPath = imageClass.getString(VersionInfo.KEY_LOCALPATH);
                        e.dialog.imageChecksum = imageClass.getString(VersionInfo.KEY_CHECKSUM);
                        e.dialog.imageUrl = imageClass.getString(VersionInfo.KEY_URL);
                        JSONArray dialogOKButtonClass = dialogClass.optJSONArray(EventConfig.KEY_OK_RECT);
                        JSONArray dialogCloseButtonClass = dialogClass.getJSONArray(EventConfig.KEY_CLOSE_RECT);
                        if(dialogOKButtonClass!=null) {
                        	e.dialog.okRect = new Rect(dialogOKButtonClass.getInt(0), dialogOKButtonClass.getInt(1), dialogOKButtonClass.getInt(0)+dialogOKButtonClass.getInt(2), dialogOKButtonClass.getInt(1)+dialogOKButtonClass.getInt(3));
                        }
                        e.dialog.closeRect = new Rect(dialogCloseButtonClass.getInt(0), dialogCloseButtonClass.getInt(1), dialogCloseButtonClass.getInt(0)+dialogCloseButtonClass.getInt(2), dialogCloseButtonClass.getInt(1)+dialogCloseButtonClass.getInt(3));
                    } else {
                    	// Any type other than "image" is treated as an alert. It needs title,
                    	// message and close_btn; an empty ok_btn leaves the dialog without a
                    	// positive button.
                    	e.dialog.type = DialogType.Alert;
                        e.dialog.title = dialogClass.getString(EventConfig.KEY_TITLE);
                        e.dialog.message = dialogClass.getString(EventConfig.KEY_MESSAGE);
                        e.dialog.okButtonText = dialogClass.optString(EventConfig.KEY_OK_BTN, "");
                        e.dialog.closeButtonText = dialogClass.getString(EventConfig.KEY_CLOSE_BTN);

                    }
                    JsonConfigReader exposeClass = eventClass.getReader(EventConfig.KEY_EXPOSE);
                    String exposeType = exposeClass.getString(EventConfig.KEY_TYPE);
                    // The type string is matched case-insensitively against "period", "times" and
                    // "until_ok". value is required in every case.
                    if(exposeType.compareToIgnoreCase(EventConfig.VALUE_PERIOD)==0) {
                        e.exposeType = ExposeType.Period;
                    } else if(exposeType.compareToIgnoreCase(EventConfig.VALUE_TIMES)==0) {
                        e.exposeType = ExposeType.Times;
                    } else if(exposeType.compareToIgnoreCase(EventConfig.VALUE_UNTIL_OK)==0) {
                        e.exposeType = ExposeType.UntilOk;
                    }
                    e.exposeValue = exposeClass.getInt(EventConfig.KEY_VALUE);

                    evts.add(e);
                }
                info.events = evts;
            }
    	} catch (JSONException e) {
			info = null;
    	}
    	
    	return info;
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if(connectivityManager==null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo==null) {
			return false;
		}
		if(networkInfo.isConnected()){
			return true;
		} else {
			return false;
		}
	}
    /**
     * Stores the first launch time once. If the older flag key already exists when the time is
     * first recorded, the time is moved back 24 hours (86,400,000 ms). That places it beyond the
     * six-hour grace period in shouldShow. Later launches read the stored value.
     */
    private void loadFirstLaunchTime() {
        SharedPreferences prefs = getPreferences();
        if (!prefs.contains(FIRST_LAUNCHED_TIME_KEY)) {
            firstLaunchTime = System.currentTimeMillis();
            if(prefs.contains("flag_skipped_first_check_event")) {
                firstLaunchTime -= 24 * 60 * 60 * 1000L;
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(FIRST_LAUNCHED_TIME_KEY, firstLaunchTime);
            edit.commit();
        }
        else {
            firstLaunchTime = prefs.getLong(FIRST_LAUNCHED_TIME_KEY, System.currentTimeMillis());
        }
    }

    private SharedPreferences getPreferences() {
        return application.getSharedPreferences("sspatcher", Context.MODE_PRIVATE);
    }

    /**
     * Resolves both paths canonically and accepts only the storage root itself or something
     * beneath it, so a localpath containing "../" that resolves elsewhere returns false. An
     * IOException also returns false. Every write or delete driven by downloaded config is checked
     * here first.
     */
    private boolean isInternalPath(String path) {
        try {
            String base = FileUtils.internalFile("").getCanonicalPath();
            String target = FileUtils.internalFile(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

	/**
	 * OK marks the event, reports true, and opens the event url through the application context.
	 * That context is not an activity, hence FLAG_ACTIVITY_NEW_TASK. Close and back-cancel both
	 * report false and log a close.
	 */
	public Dialog createAlertDialog(final EventConfig event) {
		final String url = event.url;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(event.dialog.message);
		builder.setTitle(event.dialog.title);
		if(!TextUtils.isEmpty(event.dialog.okButtonText)) {
			builder.setPositiveButton(event.dialog.okButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					event.onOkClicked();
					if(resultCallback != null) {
						resultCallback.onResult(true);
					}
                    if(!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        application.startActivity(intent);
                    }
				}
			});
		}
		if(!TextUtils.isEmpty(event.dialog.closeButtonText)) {
			builder.setNegativeButton(event.dialog.closeButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LogUtil2.logDebug(TAG, "close");
					event.onCloseClicked();
					if(resultCallback != null) {
						resultCallback.onResult(false);
					}
				}
			});
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				LogUtil2.logDebug(TAG, "cancel");
				event.onCloseClicked();
				if(resultCallback != null) {
					resultCallback.onResult(false);
				}
			}
		});
		return builder.create();
	}
	/**
	 * A null argument means reading the cached list file at versionInfo.listLocalPath instead of
	 * decoding bytes. StateDownloadList uses this to load the local list. Bytes are decoded with
	 * the platform default charset.
	 */
	public String bytesToString(byte[] bytes) {
		if(bytes != null) {
			return new String(bytes);
		} else {
			return FileUtils.readText(FileUtils.internalFile(versionInfo.listLocalPath));
		}
	}
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	/**
	 * Must come before initialize, which uses application for WebLog and the package version. It
	 * also creates the event database used by every EventConfig query.
	 */
	public void setApplication(Application application) {
		this.application = application;
		AppContext.init(this.application);
        this.eventDatabase = new EventDatabase(this.application);
    }
    private RelativeLayout overlayLayout = null;
    /**
     * The layout must be the parent the overlay was added to. The view stored in the overlay's tag
     * when it was shown gets focus back before the overlay is detached. The field is cleared even
     * when no overlay exists.
     */
    public void removeOverlay(RelativeLayout layout) {
    	if(overlayLayout != null) {
    		Object tag = overlayLayout.getTag();
    		if(tag!=null && tag instanceof View) {
    			try {
    				((View)tag).requestFocus();
    			} catch(Throwable t) {
    				Log.e(TAG,"",t);
    			}
    		}
    		overlayLayout.setVisibility(View.GONE);
    		overlayLayout.removeAllViews();
    		layout.removeView(overlayLayout);
    	}
    	overlayLayout = null;
    }
	public void setShowProgress(Boolean showProgress) {
		this.showProgress = showProgress;
	}
	public void setVersionUrl(String versionUrl) {
		this.versionUrl = versionUrl;
	}
	public void initialize(String cmsId, String marketId) {
		this.initializeWithExtra(cmsId, marketId, null);
	}
	/**
	 * Sets up WebLog and reads the installed version. A name such as "1.2.3" fails Double.valueOf,
	 * so the first dot is kept and later dots are removed, giving "1.23" and 1.23. Names that
	 * still do not parse leave 0.0. The final step replaces any URL given earlier to
	 * setVersionUrl.
	 */
	public void initializeWithExtra(String cmsId, String marketId, String subVersion) {
		LogUtil2.logDebug(TAG, String.format("CMSID:%s",cmsId));

		this.cmsId = cmsId;
		this.marketId = marketId;

        String versionName;
        WebLog.getInstance().initialize(application, this.cmsId, this.marketId, subVersion);
        try {
            versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        }catch(PackageManager.NameNotFoundException e) {
            LogUtil2.logError(TAG, e.getMessage());
            versionName = "0.0";
        }
        try {
            currentVersion = Double.valueOf(versionName);
        }catch(NumberFormatException e) {
            currentVersion = 0.0f;
        }
        if(currentVersion == 0.0f) {
            try {
                versionName = versionName.replace(",", ".");
                int firstPeriod = versionName.indexOf(".");
                int lastPeriod = versionName.lastIndexOf(".");
                if (firstPeriod > 0 && lastPeriod > 0 && firstPeriod != lastPeriod) {
                    currentVersion = Double.valueOf(versionName.substring(0, firstPeriod) + "." + versionName.substring(firstPeriod).replace(".", ""));
                }
            } catch (Exception e) {

            }
        }

        versionUrl = String.format("https://fs.patcher.example/app/version/%s_%s", cmsId, WebLog.getInstance().resolveVariant("unknown"));
	}
	public void setDiffCallback(DiffCallback diffCallback) {
		this.diffCallback = diffCallback;
	}
	public void setBoxedDiffCallback(BoxedDiffCallback boxedDiffCallback) {this.boxedDiffCallback = boxedDiffCallback;}
	public void setPatchCallback(PatchCallback patchCallback) {
		this.patchCallback = patchCallback;
	}
	public void setProgressCallback(ProgressCallback progressCallback) {
		this.progressCallback = progressCallback;
	}
    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
    public void setFailureCallback(FailureCallback failureCallback) {this.failureCallback = failureCallback;}
	public void setReadyCallback(ReadyCallback readyCallback) {
		this.readyCallback = readyCallback;
	}
	/**
	 * Posts the work of newState to the main handler and returns at once. Each posted step picks
	 * and requests the following state, so one start() call walks the whole chain. The state field
	 * records the most recently requested state.
	 */
	public void changeState(UpdateState newState) {
		switch ( newState ) {
			// The progress dialog needs activity to be set. The bar style starts with max 1, which
			// the diff step fills by setting progress 1.
			case StateBegin: {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showProgress) {
                            if (progressStyle == ProgressStyle.SpinType) {
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setMessage(application.getString(R.string.sspatcher_check_update));
                            } else if (progressStyle == ProgressStyle.ProgressBarType) {
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setMax(1);
                                progressDialog.setProgress(0);
                                progressDialog.setMessage(application.getString(R.string.sspatcher_check_update));
                            }
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                        }
                        changeState(UpdateState.StateCheckAirplainMode);
                    }
                });
            }
				break;
			case StateCheckAirplainMode:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeState(UpdateState.StateCheckNetwork);
                    }
                });
				break;
			// Without a connection the cycle jumps to End, which falls back to the cached
			// version.json and list file.
			case StateCheckNetwork:
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(!isNetworkAvailable()) {
							changeState(UpdateState.StateEnd);
						} else {
							changeState(UpdateState.StateDownloadVersion);
						}
					}
				});
				break;
			case StateDownloadVersion: 
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The cached version is loaded first, so versionInfo stays usable if the
						// download fails. An empty cache is reported to failureCallback before the
						// network attempt.
						String versionData = FileUtils.readText(FileUtils.internalFile(VERSION_FILE_NAME));
						VersionInfo updateVersionInfo = null;
						if(!TextUtils.isEmpty(versionData)) {
							updateVersionInfo = parseVersionInfo(versionData);
						} else {
							if(failureCallback != null) {
								failureCallback.onFailure();
							}
						}
						versionInfo = updateVersionInfo;
						final DownloadTask task = new DownloadTask();
						LogUtil2.logDebug(TAG, String.format("StateDownLoadVersion:%s", versionUrl));

						task.downloadWithTimeouts(versionUrl, 10000, 10000);
				        task.setListener(new DownloadTask.DownloadListener(){
							@Override
							public void onComplete(int statusCode, Boolean success, Boolean cancelled) {
								// A cancelled or failed request clears versionInfo. End then
								// re-reads the cache, so the cached config is still used.
								if(cancelled || !success) {
									versionInfo = null;
									changeState(UpdateState.StateEnd);
									return;
								}
								if(success && statusCode==HttpURLConnection.HTTP_OK) {
									String json = task.getText();
									Boolean recovered = false;
									VersionInfo parsedVersionInfo = parseVersionInfo(json);
									if(parsedVersionInfo != null) {
										recovered = true;
									}
									// An unparsable response or version -1 ends the cycle while
									// keeping the cached versionInfo. The raw JSON is saved only
									// after it parses with a real version.
									if(!recovered) {
										changeState(UpdateState.StateEnd);
									} else if(parsedVersionInfo.version==-1) {
										changeState(UpdateState.StateEnd);
									} else {
										versionInfo = parsedVersionInfo;
										FileUtils.writeText(FileUtils.internalFile(VERSION_FILE_NAME),json);

										if(parsedVersionInfo.version==0) {
											changeState(UpdateState.StateEnd);
										} else {
                                            // Compares versions as truncated integer thousandths.
                                            // Installed 1.25 (1250) against required 1.3 (1300)
                                            // ends the cycle without downloading content, leaving
                                            // the update prompt to showNoticeDialogs. 1.3 against
                                            // 1.3 continues to the list download.
                                            if((int)(currentVersion * 1000) >= (int)(parsedVersionInfo.appVersion * 1000)) {
                                                changeState(UpdateState.StateDownloadList);
                                            } else {
                                                changeState(UpdateState.StateEnd);
                                            }
										}
								   	}
								}
							}
						});
				        task.executeOnExecutor(ExecutorHolder.getExecutor(), new Long[0]);
					}
				});
				break;
			// The cached list is reused, with no download, when the file exists, matches the
			// version file's checksum (unless setCheckChecksum(false)), and parses. Otherwise the
			// list is downloaded if listUrl is set. With no listUrl the step moves on to diffing
			// with whatever local data exists.
			case StateDownloadList:
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(versionInfo==null) {
							return;
						}
						String listDataLocalPath = versionInfo.listLocalPath;
						String listDataChecksum = versionInfo.listChecksum.trim().toLowerCase(Locale.US);
                        File listDataPath = FileUtils.internalFile(listDataLocalPath);
						Boolean localExists = false;
						if(listDataPath.exists()) {
							if(!checkChecksum) {
								localExists = true;
							} else {
								if(listDataChecksum.equalsIgnoreCase(FileUtils.fileMd5(listDataPath))) {
									localExists = true;
								}
							}
						}
						Boolean shouldDownload = false;
						Boolean result = false;
						
						// localConfig is captured by the download listener and filled from the
						// response there. latestListConfig points at the same object.
						final ListConfig localConfig = new ListConfig();
						if(localExists) {
							String localData = bytesToString(null);
							if(!TextUtils.isEmpty(localData)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(localData);
                                    localConfig.version = jsonObject.optInt(ListConfig.KEY_VERSION,-1);
                                    localConfig.data = jsonObject.optString(ListConfig.KEY_DATA,"");
                                    result = true;
                                } catch (JSONException e) {
                                    LogUtil2.logDebug(TAG, e.toString());
                                }
							}
						}
						
						// A separate copy keeps the pre-download data for the old side of the
						// diff, because the listener overwrites localConfig's fields.
						prevListConfig=new ListConfig();
						prevListConfig.version=localConfig.version;
						prevListConfig.data=localConfig.data;
						latestListConfig=localConfig;
						
						if(localExists && result) {
							shouldDownload = false;
						} else if(TextUtils.isEmpty(versionInfo.listUrl)) {
							shouldDownload = false;
						} else {
							shouldDownload = true;
						}
						if(!shouldDownload) {
							changeState(UpdateState.StateDiffList);
						} else {
							final DownloadTask task = new DownloadTask();
							task.configure(versionInfo.listUrl, 10000, 10000, 3);
							task.setListener(new DownloadTask.DownloadListener(){
	
								@Override
								public void onComplete(int statusCode, Boolean success,
										Boolean cancelled) {
									if(cancelled || !success) {
										changeState(UpdateState.StateEnd);
										return;
									}
									if(success && statusCode==HttpURLConnection.HTTP_OK) {
										String fileData = bytesToString(task.getData());
										Boolean result = false;
                                        try {
                                            JSONObject jsonObject = new JSONObject(fileData);
                                            localConfig.version = jsonObject.optInt(ListConfig.KEY_VERSION,-1);
                                            localConfig.data = jsonObject.optString(ListConfig.KEY_DATA,"");
                                            result = true;
                                        } catch (JSONException e) {
                                            LogUtil2.logDebug(TAG, e.toString());
                                        }

										// A parse failure, version -1, or a localpath outside
										// internal storage ends the cycle without writing the
										// file. A valid list is saved before diffing.
										if(!result) {
											Log.d(TAG, "Update files are not found.");
											changeState(UpdateState.StateEnd);
										} else if(localConfig.version==-1) {
											changeState(UpdateState.StateEnd);
										} else if(!isInternalPath(versionInfo.listLocalPath)) {
											changeState(UpdateState.StateEnd);
										} else {
											latestListConfig=localConfig;
											FileUtils.writeText(FileUtils.internalFile(versionInfo.listLocalPath), fileData);
											changeState(UpdateState.StateDiffList);
									   	}
									}
								}});
							task.executeOnExecutor(ExecutorHolder.getExecutor(), new Long[0]);
						}
					}
				});
				break;
			// Clears the previous run's results. Then exactly one branch runs: the patch callback,
			// the diff callback, or the boxed diff callback. Only the last branch, which is also
			// taken when no callback is set, advances to downloading. For the first two, the
			// caller continues later, for example through queueImageEvents.
			case StateDiffList: {
				handler.post(new Runnable() {
					@Override
					public void run() {
						diffResult.completedCount = 0;
						diffResult.files.clear();
						diffResult.removedPaths.clear();

						if(useCustomCallback) {
							if(patchCallback != null) {
								if(progressDialog != null) {
									if(progressStyle == ProgressStyle.ProgressBarType) {
										progressDialog.setProgress(1);
									}
								}
								patchCallback.onPatch(latestListConfig.data, prevListConfig.data);
							}
						} else if(diffCallback != null) {
							if(progressDialog != null) {
								if(progressStyle == ProgressStyle.ProgressBarType) {
									progressDialog.setProgress(1);
								}
							}
							diffCallback.onDiff(latestListConfig.data, prevListConfig.data, diffResult);
						} else {
							// Image files for event dialogs are queued only on this branch, after
							// the callback has filled the diff, so they go through the same
							// checksum and download step.
							if(boxedDiffCallback != null) {
                                if (latestListConfig != null && prevListConfig != null) {
									LogUtil2.logDebug(TAG,"mLatestListConfig != null && mPrevListConfig != null");
                                    if (progressDialog != null) {
                                        if (progressStyle == ProgressStyle.ProgressBarType) {
                                            progressDialog.setProgress(1);
                                        }
                                    }
                                    boxedDiffCallback.onDiffBoxed(latestListConfig.data, prevListConfig.data, diffResult);
                                }
                                if(versionInfo.events != null) {
                                    for (EventConfig event : versionInfo.events) {
                                        if(event.dialog.type == DialogType.Image &&
                                                event.dialog.imageUrl != null &&
                                                event.dialog.imageLocalPath != null &&
                                                event.dialog.imageChecksum != null) {
                                            diffResult.addFile(event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true);
                                        }
                                    }
                                }
                            }
							changeState(UpdateState.StateCheckFileAndDownload);
						}
					}
				});
			}
				break;
			// Deletes removed paths that lie inside internal storage, then handles each entry.
			// Entries outside storage, and entries whose MD5 already matches, count as done
			// without a download. A mismatched copy is deleted first when replaceExisting is set.
			// The rest are downloaded and verified.
			case StateCheckFileAndDownload:
				handler.post(new Runnable() {
					@Override
					public void run() {
						LogUtil2.logDebug(TAG, String.format(Locale.US,"download list cnt(%d)", diffResult.files.size()));
						for(String path:diffResult.removedPaths) {
							LogUtil2.logDebug(TAG, String.format("remove file(%s)", path));
							if(!isInternalPath(path)) {
								continue;
							}
                            File fileToDelete = FileUtils.internalFile(path);
							fileToDelete.delete();
						}
						updateProgress(0, diffResult.files.size());
                        if(progressCallback != null) {
                            progressCallback.onProgress(0, diffResult.files.size());
                        }

						// Parallel mode uses a new StorageHelper executor for this run, which is
						// shut down after the last completion. Otherwise downloads share the
						// common executor from ExecutorHolder.
						boolean shouldUseParallel = parallelDownload && (Build.VERSION.SDK_INT >= 14);
						ThreadPoolExecutor executor;
						if(shouldUseParallel) {
							final StorageHelper parallelExecutor = new StorageHelper();
							executor = parallelExecutor;
						} else {
							executor = ExecutorHolder.getExecutor();
						}
						for(final FileEntry entry : diffResult.files) {
						    if(!isInternalPath(entry.localPath)) {
						        diffResult.completedCount += 1;
						        updateProgress(diffResult.completedCount, diffResult.files.size());
						        if(progressCallback != null) {
						            progressCallback.onProgress(diffResult.completedCount, diffResult.files.size());
						        }
						        continue;
						    }
						    Boolean shouldDownload = true;
						    File target = FileUtils.internalFile(entry.localPath);
						    String localMd5 = FileUtils.fileMd5(target);
						    if(!TextUtils.isEmpty(localMd5)) {
						        if(localMd5.toLowerCase(Locale.US).equals(entry.checksum.toLowerCase(Locale.US))) {
						        	LogUtil2.logDebug(TAG, String.format("already downloaded(%s,%s,%s)", entry.url, entry.localPath, entry.checksum));
						        	diffResult.completedCount += 1;
									updateProgress(diffResult.completedCount, diffResult.files.size());
                                    if(progressCallback != null) {
                                        progressCallback.onProgress(diffResult.completedCount, diffResult.files.size());
                                    }
						        	shouldDownload = false;
		                        } else if(entry.replaceExisting) {
		                        	LogUtil2.logDebug(TAG, String.format("old file. delete(%s,%s,%s)", entry.url, entry.localPath, entry.checksum));
		                        	FileUtils.internalFile(entry.localPath).delete();
		                        }
						    }

						    if(shouldDownload) {
								final DownloadTask task = new DownloadTask();
								task.downloadWithTimeouts(entry.url, 10000, 10000);
								final boolean shutdownWhenDone = shouldUseParallel;
								final ThreadPoolExecutor e = executor;
								task.setListener(new DownloadTask.DownloadListener(){
									@Override
									public void onComplete(int statusCode, Boolean success, Boolean cancelled) {
										LogUtil2.logDebug(TAG, "Result: " + statusCode +" " + success +" "+cancelled+" "+String.format("download file (%s,%s,%s)",entry.url, entry.localPath, entry.checksum));
										// The file is written first and then its MD5 is checked. A
										// mismatch deletes it. A failed download is still counted,
										// so the run always reaches its total.
										if(success && statusCode==HttpURLConnection.HTTP_OK) {
                                            File targetPath = FileUtils.internalFile(entry.localPath);
                                            FileUtils.writeBytes(targetPath, task.getData());

											String md5 = FileUtils.fileMd5(targetPath);
											if(md5 == null || !md5.equalsIgnoreCase(entry.checksum)) {
												LogUtil2.logDebug(TAG, String.format("download file but old. delete it (%s,%s,%s)",entry.url, entry.localPath, entry.checksum));
                                                targetPath.delete();
											}
									   	}
										diffResult.completedCount += 1;
										updateProgress(diffResult.completedCount, diffResult.files.size());
                                        if(progressCallback != null) {
                                            progressCallback.onProgress(diffResult.completedCount, diffResult.files.size());
                                        }
                                        // The last download to finish ends the cycle. The shutdown
                                        // is posted to the main handler instead of running inside
                                        // the task callback.
                                        if(diffResult.completedCount >= diffResult.files.size()) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													if (shutdownWhenDone) {
														e.shutdown();
													}
												}
											});
											LogUtil2.logDebug(TAG, "download finish");
											changeState(UpdateState.StateEnd);
										}
									}
                                });
                                task.executeOnExecutor(executor, new Long[0]);
						    }
						}
						// Covers runs where every entry was skipped or the list was empty, when no
						// download listener would ever reach the total.
						if(diffResult.completedCount >= diffResult.files.size()) {
                            LogUtil2.logDebug(TAG, "download finish");
                            changeState(UpdateState.StateEnd);
                        }
					}
				});
				break;
			case StateEnd:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fills versionInfo and latestListConfig from disk when the network steps
                        // left them empty, so a later failure still runs with cached content.
                        if (versionInfo == null) {
                            String versionData = FileUtils.readText(FileUtils.internalFile(VERSION_FILE_NAME));
                            if (!TextUtils.isEmpty(versionData)) {
                                versionInfo = parseVersionInfo(versionData);
                            }
                        }
                        if (versionInfo != null && latestListConfig == null) {
                            latestListConfig = new ListConfig();
                            String listData = FileUtils.readText(FileUtils.internalFile(versionInfo.listLocalPath));
                            if (!TextUtils.isEmpty(listData)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(listData);
                                    latestListConfig.version = jsonObject.optInt(ListConfig.KEY_VERSION, -1);
                                    latestListConfig.data = jsonObject.optString(ListConfig.KEY_DATA, "");
                                } catch (JSONException e) {
                                    LogUtil2.logDebug(TAG, e.toString());
                                }
                            }
                        }
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
								LogUtil2.logErrorWithThrowable(TAG, "", e);
                            }
                            progressDialog = null;
                        }
                        // Because the block above fills latestListConfig whenever versionInfo
                        // exists, this passes whenever a version config is available, fresh or
                        // cached, or when failure dialogs are suppressed. Otherwise the user must
                        // retry, which restarts the whole cycle, or the app is killed.
                        if (suppressFailureDialog || (versionInfo != null && (TextUtils.isEmpty(versionInfo.listUrl) || latestListConfig != null))) {
                            if (versionInfo != null) {
                                boolean isPaid = AppProperties.isPaidUser(application);
                                WebLog.getInstance().logEvent("start_app", "pu", isPaid ? "y" : "n");
                                WebLog.getInstance().sendUbidIfNeeded();
                                WebLog.getInstance().setSendThreshold(1);
                                boolean openFlag = true;
                                // showNoticeDialogs returns false when it shows the blocking
                                // update dialog. In that case readyCallback is withheld because
                                // that dialog kills the app on dismissal.
                                if(checkNotice) {
                                    openFlag = showNoticeDialogs(activity);
                                }
                                if (readyCallback != null && openFlag) {
                                    readyCallback.onReady();
                                }
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.sspatcher_fatal_failed_to_connect_to_server);
                            builder.setTitle(R.string.sspatcher_fatal_dlg_title);
                            builder.setPositiveButton(R.string.sspatcher_dlg_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    start();
                                }
                            });
                            builder.setNegativeButton(R.string.sspatcher_dlg_exit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    killApp(activity);
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    killApp(activity);
                                }
                            });
                            WebLog.getInstance().logEvent("patcher_error", "msg", "first_connection_failed");
                            builder.show();
                        }
                    }
                });
				break;
			default:
				break;
		}

		
		state = newState;
	}
	public final ListConfig getLatestListConfig() {
		return latestListConfig;
	}
	public final VersionInfo getVersionInfo() {
		return versionInfo;
	}
	public final String getVersionUrl() {
		return versionUrl;
	}
	
	/**
	 * Sends the task to the back, finishes the current activity and clears the reference, then
	 * kills the whole process.
	 */
	public void killApp(Context context) {
		if(activity!=null) {
			activity.moveTaskToBack(true);
			activity.finish();
			activity = null;	
		}
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void setParallelDownload(boolean b) {
		this.parallelDownload = b;
	}

	public void setProgressStyle(ProgressStyle style) {
		this.progressStyle = style;
	}
	public void setSuppressFailureDialog(boolean suppressFailureDialog) {
		this.suppressFailureDialog = suppressFailureDialog;
	}
	public void setUseCustomCallback(boolean useCustomCallback) {
		this.useCustomCallback = useCustomCallback;
	}
	/**
	 * Returns the first event in config order that passes shouldShow, without recording an
	 * exposure. versionInfo must already be loaded.
	 */
	public EventConfig findActiveEvent(boolean skipCheckFirstLaunchTime) {
		long now = System.currentTimeMillis();
		if(versionInfo.events == null) {
			return null;
		}
		for(EventConfig event : versionInfo.events) {
			if(event.shouldShow(now, skipCheckFirstLaunchTime)) {
				return event;
			}
		}
		return null;
	}
	public boolean showEvents(RelativeLayout layout) {
		return showEventOverlay(layout, false);
	}
	/**
	 * Removes any previous overlay and shows the first event in config order that passes
	 * shouldShow and can be built. An alert becomes a dialog; an image becomes a full-screen
	 * overlay added to layout. The exposure is recorded at once, and true is returned. An image
	 * event whose file cannot be loaded is skipped, and later events are tried.
	 */
	public boolean showEventOverlay(final RelativeLayout layout, boolean skipCheckFirstLaunchTime) {
    	if(versionInfo == null) {
    		return false;
    	}
    	
    	if(versionInfo.events != null) {
    		getPreferences();

        removeOverlay(layout);
        long now = System.currentTimeMillis();
			for(final EventConfig event : versionInfo.events) {
				if(event.shouldShow(now, skipCheckFirstLaunchTime)) {
					if(event.dialog.type == DialogType.Alert) {
						Dialog dialog = createAlertDialog(event);
						dialog.show();

						event.recordExposure();
						return true;
					} else {
						ImagePopupView view = createImageView(event);
	                        if(view!=null) {
	                        	if(event.dialog.okRect!=null) {
		                        	final String url = event.url;
		                        	view.addHotspot(event.dialog.okRect, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
	                                        event.onOkClicked();
											removeOverlay(layout);
											if(resultCallback != null) {
												resultCallback.onResult(true);
											}
	                                        if(!TextUtils.isEmpty(url)) {
	                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                                            application.startActivity(intent);
	                                        }
										}
									});
	                        	}
	                        	if(event.dialog.closeRect!=null) {
		                        	view.addHotspot(event.dialog.closeRect, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											event.onCloseClicked();
											removeOverlay(layout);
											if(resultCallback != null) {
												resultCallback.onResult(false);
											}
										}
									});
	                        	}
	                        	{
	                            	// The dimmed full-size overlay holds the centered image, takes
	                            	// focus so it receives the back key, and stores the previously
	                            	// focused view in its tag for removeOverlay to restore.
	                            	View currentFocus = activity.getCurrentFocus();
	                            	overlayLayout = new RelativeLayout(activity);
	                            	overlayLayout.setBackgroundColor(Color.argb(175, 0, 0, 0));
	                            	RelativeLayout.LayoutParams param_rel = (RelativeLayout.LayoutParams) view.getLayoutParams();
	                            	param_rel.addRule(RelativeLayout.CENTER_IN_PARENT);
	                            	overlayLayout.addView(view,param_rel);
	                            	layout.addView(overlayLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	                            	overlayLayout.setFocusableInTouchMode(true);
	                            	overlayLayout.setFocusable(true);
	                            	overlayLayout.requestFocus();
	                            	overlayLayout.setTag(currentFocus);
	                                // swallow clicks so they don't reach the views below the overlay
	                                overlayLayout.setOnClickListener(new View.OnClickListener() {
	                                        @Override
	                                        public void onClick(View firstLayer) {
	                                        }
	                                });

	                                // On release, the back key acts like the close hotspot. Both
	                                // press and release of back are consumed so the activity does
	                                // not handle them, and every other key passes through.
	                                overlayLayout.setOnKeyListener(new View.OnKeyListener() {
	                                        @Override
	                                        public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
	                                                boolean result = true;
	                                                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                                                	if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                                        event.onCloseClicked();
	                                                	removeOverlay(layout);
													if(resultCallback != null) {
														resultCallback.onResult(false);
													}
	                                                	}
	                                                } else {
	                                                        result = false;
	                                                }
	                                                return result;
	                                        }
	                                });
	                        	}
											
	                            event.recordExposure();
								return true;
	                        }
						}
				}
			}
			return false;
    	}
		return false;
	}
    /**
     * Returns null when the image file has not been downloaded, or when decoding throws, for
     * example on an out-of-memory error. showEventOverlay then moves on to the next event.
     */
    public ImagePopupView createImageView(EventConfig event) {
        ImagePopupView view = null;
    	File imageFile = FileUtils.internalFile(event.dialog.imageLocalPath);
    	if(imageFile.exists()) {
    		Bitmap bitmap = null;
            try {
            	bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            } catch(Throwable t) {
				LogUtil2.logErrorWithThrowable(TAG, "", t);
				return view;
			}
            view = new ImagePopupView(activity, bitmap);
    	}
    	return view;
    }
	public void setCheckChecksum(Boolean checkChecksum) {
		this.checkChecksum = checkChecksum;
	}
	/**
	 * Seeds bundled version and list data only when no usable local copy exists, so downloaded
	 * data is never overwritten. The list file is written only if its localpath stays inside
	 * internal storage.
	 */
	public void saveLocalData(String versionData, String localData) {
		if(hasLocalFiles()) {
			return;
		}
		FileUtils.writeText(FileUtils.internalFile(VERSION_FILE_NAME), versionData);
		VersionInfo info = parseVersionInfo(versionData);
		if(isInternalPath(info.listLocalPath)) {
			FileUtils.writeText(FileUtils.internalFile(info.listLocalPath), localData);
		}
	}
	public void setCheckNotice(boolean checkNotice) {
		this.checkNotice = checkNotice;
	}
	public boolean isNoticeShown() {
		return noticeShown;
	}
    /**
     * When the installed version is older than appVersion, one of two dialogs appears. If
     * forceUpdate is set, or a list is expected but none was loaded, a blocking dialog appears,
     * kills the app on any dismissal, and makes this return false. Otherwise an optional dialog
     * with a cancel button appears. Any non-empty general notice is shown afterwards. The method
     * returns true in every case except the blocking dialog.
     */
    public boolean showNoticeDialogs(final Activity activity) {
        if(versionInfo != null) {
			String versionName  = "0.0";
			try {
				versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
			}catch(Exception e) {
				
			}
			double appVersion;
			try {
				// versionName is parsed again here. A name that does not parse directly falls back
				// to the value computed in initializeWithExtra.
				appVersion = Double.valueOf(versionName);
			} catch(NumberFormatException e) {
				appVersion = currentVersion;
			}
			int nowAppVersion = (int)(appVersion * 1000);
			int latestAppverion = (int)(versionInfo.appVersion * 1000);
			if(nowAppVersion < latestAppverion) {
				if(versionInfo.forceUpdate || (!TextUtils.isEmpty(versionInfo.listUrl) && latestListConfig == null)) {
					AlertDialog alertDialog = new AlertDialog.Builder(activity).
					setTitle(R.string.sspatcher_notice_dlg_title).
					setMessage(versionInfo.appNotice).
					setPositiveButton(R.string.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WebLog.getInstance().logEvent("patcher_update", "button", "ok");
							openAppStore();
						}
					}).
					setCancelable(true).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									WebLog.getInstance().logEvent("patcher_update", "button", "cancel");
								}
					}).create();
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							killApp(activity);
						}
					});
					alertDialog.show();
					noticeShown = true;
					return false;
				} else {
					if(!versionInfo.forceUpdate) {
						new AlertDialog.Builder(activity).
	    					setTitle(R.string.sspatcher_notice_dlg_title).
	    					setMessage(versionInfo.appNotice).
	    					setPositiveButton(R.string.sspatcher_dlg_update, new DialogInterface.OnClickListener() {

	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    							WebLog.getInstance().logEvent("patcher_update", "button", "ok");
	    							openAppStore();
	    						}
	    					}).
	    					setNegativeButton(R.string.sspatcher_dlg_cancel, new DialogInterface.OnClickListener() {

	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    							WebLog.getInstance().logEvent("patcher_update", "button", "cancel");
	    						}
	    					}).
	    					setCancelable(true).
	    					show();
	    				noticeShown = false;
					}
				}

			}
    		if(!TextUtils.isEmpty(versionInfo.notice)) {
    			new AlertDialog.Builder(activity).
    					setTitle(R.string.sspatcher_notice_dlg_title).
    					setMessage(versionInfo.notice).
    					setPositiveButton(R.string.sspatcher_dlg_confirm, new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {

    						}
    					}).
    					show();
    			noticeShown = true;
    		}
    	}
        return true;
    }
	/**
	 * Each call opens a new handle, and the callers shown close it when done.
	 */
	SQLiteDatabase getDatabase(boolean readable) {
		return readable?eventDatabase.getReadableDatabase():eventDatabase.getWritableDatabase();
	}
	public NetworkType getCurrentNetworkType() {
		return UpdatePatcher.getNetworkType(application);
	}
	public void setSkipFirstCheck(boolean skip) {
		this.skipFirstCheck = skip;
	}
	public boolean isNetworkAvailable() {
		return UpdatePatcher.isNetworkConnected(application);
	}
	/**
	 * True only when version.json parses and the list file it names has non-empty text.
	 */
	public boolean hasLocalFiles() {
		Boolean exists = false;
		String versionData = FileUtils.readText(FileUtils.internalFile(VERSION_FILE_NAME));
		if(!TextUtils.isEmpty(versionData)) {
			VersionInfo tempVersionInfo = parseVersionInfo(versionData);
			if(tempVersionInfo != null) {
				if (!TextUtils.isEmpty(FileUtils.readText(FileUtils.internalFile(tempVersionInfo.listLocalPath)))) {
					exists = true;
				}
			}
		}
		return exists;
	}
	/**
	 * Silently does nothing until setApplication and a version URL exist. Each call starts from a
	 * new DiffResult and re-reads the first launch time before posting StateBegin.
	 */
	public void start() {
		if(application==null) {
			LogUtil2.logDebug(TAG, "application not set");
			return;
		}
		if(versionUrl==null) {
			LogUtil2.logDebug(TAG, "url not set");
			return;
		}
		noticeShown = false;
		diffResult = new DiffResult();
		startTime = System.currentTimeMillis();
		loadFirstLaunchTime();
		changeState(UpdateState.StateBegin);
	}
	/**
	 * Loads the cached version and list files without any network access. The list is re-read when
	 * it is missing or its data is empty.
	 */
	public void loadCachedConfig() {
		if(versionInfo == null) {
			String versionData = FileUtils.readText(FileUtils.internalFile(VERSION_FILE_NAME));
			if(!TextUtils.isEmpty(versionData)) {
				versionInfo = parseVersionInfo(versionData);
			}
		}
		if(versionInfo != null && (latestListConfig == null || TextUtils.isEmpty(latestListConfig.data))) {
			latestListConfig = new ListConfig();
			String listData = FileUtils.readText(FileUtils.internalFile(versionInfo.listLocalPath));
			if(!TextUtils.isEmpty(listData)) {
				try {
					JSONObject jsonObject = new JSONObject(listData);
					latestListConfig.version = jsonObject.optInt(ListConfig.KEY_VERSION, -1);
					latestListConfig.data = jsonObject.optString(ListConfig.KEY_DATA, "");
				} catch (JSONException e) {
					LogUtil2.logDebug(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * Removes every exposure row, so shouldShow treats each event as never shown.
	 */
	public void clearEventData() {
		if(eventDatabase == null) {
			return;
		}
		SQLiteDatabase db = eventDatabase.getWritableDatabase();
		db.delete(EventDatabase.getTableName(), null, null);
		db.close();
	}
	/**
	 * Adds the image files of event dialogs to diffResult and continues to the download step. This
	 * is how callers using DiffCallback or PatchCallback resume the cycle after filling the diff.
	 */
	public void queueImageEvents() {
		if(versionInfo.events != null) {
			for (EventConfig event : versionInfo.events) {
				if (event.dialog.type == DialogType.Image &&
						event.dialog.imageUrl != null &&
						event.dialog.imageLocalPath != null &&
						event.dialog.imageChecksum != null) {
					diffResult.addFile(event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true);
				}
			}
		}
		changeState(UpdateState.StateCheckFileAndDownload);
	}
	/**
	 * MarketLauncher.findMarket maps cmsId to a store code. GOOGLE_PLAY and the listed codes 3, 4
	 * and 5 are launched with the package name, and every other code uses marketId. NONE, or any
	 * launch that fails, is logged to WebLog.
	 */
	public void openAppStore() {
		String packageName = application.getPackageName();
		int market = MarketLauncher.findMarket(cmsId);
		boolean result = false;
		switch(market) {
			case MarketLauncher.NONE:
				result = false;
				Log.e(TAG, "moveToAppStore findMarketFromCMSID return NONE");
				break;
			case MarketLauncher.GOOGLE_PLAY:
			case 3:
			case 4:
			case 5:
				result = MarketLauncher.launch(application, market, packageName, true, false);
				break;
			default:
				result = MarketLauncher.launch(application, market, marketId, true, false);
				break;
		}
		if(!result)
		{
			WebLog.getInstance().logEvent("patcher_error", "msg", "update_method_unsupported");
		}
	}

    public DiffResult getDiffResult() {return diffResult;}

    long getFirstLaunchTime() {
        return firstLaunchTime;
    }

    public boolean isSkipFirstCheck() {
        return skipFirstCheck;
    }
}
