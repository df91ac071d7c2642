/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast arrives.
 * Each LocalPushItem is saved as JSON in a private preferences file keyed by its request code.
 * That same code is the intent action and the PendingIntent request code, so scheduling,
 * cancelling and receiving all meet on that one number. onReceive reads the item back from
 * preferences rather than from the intent extra, turns it into a push-style Bundle, and hands it
 * to PushMessage and PushNotifier. scheduleAlarm, cancel and loadAll run under LOCK; onReceive
 * does not.
 */
package kr.co.sysavan.sspush;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import kr.co.sysavan.sspatcher.LogUtil2;

import org.json.JSONException;
import org.json.JSONObject;

public class SSLocalPush extends BroadcastReceiver {
	public static final String LOG_TAG = "SSLocalPush";
	public static final String EXTRA_PUSH_INFO = "localpushinfo";
	public static final String PREFS_NAME = "localpushdb";
	static final Object LOCK = new Object();

	/**
	 * 로컬푸시 정보를 푸시 메시지 파싱에 쓰이는 Bundle 로 변환해준다.
	 */
	private static Bundle buildBundle(LocalPushItem item) {
		Bundle bundle = new Bundle();
		bundle.putString("msg", item.message);

		JSONObject extObj = new JSONObject();
		try {
			if (item.silentMode) {
				extObj.put("vibrate", "off");
				extObj.put("sound", "off");
			}

			if (!TextUtils.isEmpty(item.picturePath)) {
				extObj.put("style", "bigpic");
				String picPath = item.picturePath;
				// Absolute paths become file URIs: "/sdcard/a.png" becomes "file:/sdcard/a.png".
				// Strings already in URI form, such as those from LocalPushItem.assetUri, pass
				// through unchanged.
				if (picPath.startsWith("/")) {
					picPath = new File(picPath).toURI().toString();
				}
				extObj.put("img", picPath);
			}
		} catch (JSONException e) {
			LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
		}

		bundle.putString("extjson", extObj.toString());

		return bundle;
	}

	/**
	 * SSLocalPush를 통해 저장된 예약된 알람 정보를 전부 모아서 반환한다.
	 *
	 * @return SSLocalPush를 통해 저장된 예약된 알람 정보
	 */
	public static ArrayList<LocalPushItem> loadAll(Context context) {
		ArrayList<LocalPushItem> alarms = new ArrayList<LocalPushItem>();
		synchronized (LOCK) {
			Map<String, ?> all = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll();
			for (Map.Entry<String, ?> e : all.entrySet()) {
				try {
					// Each stored value is expected to be a JSON string written by saveToDb; a
					// value that fails the cast or the JSON parse is logged and skipped.
					JSONObject obj = new JSONObject((String) e.getValue());
					alarms.add(new LocalPushItem(obj));
				} catch (Exception ed) {
					LogUtil2.logErrorWithThrowable(LOG_TAG, "Parsing error", ed);
				}
			}
		}
		return alarms;
	}

	/**
	 * SSLocalPush를 통하여 설정된 알람중 requestCode와 동일한 요청 코드를 가진 알람정보를 SharedPreference
	 * DB로부터 삭제한다.
	 *
	 * @param code
	 *            삭제하려는 알람의 요청코드
	 */
	static void removeFromDb(Context context, int code) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// Keys are the request code as decimal text, matching saveToDb and loadFromDb, and
			// removing an absent key changes nothing.
			prefsEditor.remove("" + code);
			prefsEditor.commit();
		} catch (Exception e) {
			LogUtil2.logErrorWithThrowable(LOG_TAG, "removeFromDb error", e);
		}
	}

	public static void schedule(Context context, int requestCode, Calendar cal, String msg, String data) {
		schedule(context, requestCode, cal, msg, data, false);
	}

	public static void schedule(Context context, int requestCode, Calendar cal, String msg, String data, boolean silentMode) {
		LocalPushItem item = new LocalPushItem(requestCode, cal, msg, data, silentMode);
		scheduleAlarm(context, item);
	}

	/**
	 * 파라미터로 전달된 로컬푸시 정보를 내부 DB에 저장한다.
	 */
	static void saveToDb(Context context, LocalPushItem item) {
		if (item != null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			try {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				// Saving under an existing request code overwrites the earlier item.
				prefsEditor.putString("" + item.requestCode, item.toJson().toString());
				prefsEditor.commit();
			} catch (Exception e) {
				LogUtil2.logErrorWithThrowable(LOG_TAG, "addToDb error", e);
			}
		}
	}

	static LocalPushItem loadFromDb(Context context, int code) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String itemStr = prefs.getString("" + code, null);
		if (itemStr != null) {
			try {
				JSONObject obj = new JSONObject(itemStr);
				LocalPushItem pushItem = new LocalPushItem(obj);
				return pushItem;
			} catch (Exception e) {
				// An entry that cannot be parsed is deleted, so later lookups for this code return
				// null.
				LogUtil2.logError(LOG_TAG, "getFromDb parsing error");
				removeFromDb(context, code);
			}
		}
		return null;
	}

	/**
	 * 알람 정보를 DB에 저장하고 AlarmManager에 알람을 등록한다.
	 *
	 * @param item
	 *            로컬푸시 예약 정보
	 */
	@SuppressLint("NewApi")
	public static void scheduleAlarm(Context context, LocalPushItem item) {
		synchronized (LOCK) {
			Intent intent = new Intent(context, SSLocalPush.class);
			intent.putExtra(EXTRA_PUSH_INFO, item.toJson().toString());
			intent.setAction("" + item.requestCode);

			// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
			// action but replaces its extras. Rescheduling a code therefore moves the one alarm
			// instead of adding a second.
			PendingIntent sender = PendingIntent.getBroadcast(context, item.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			saveToDb(context, item);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// Before API 23, set is used. From API 23, setExactAndAllowWhileIdle lets the alarm
			// fire at the exact time even while the device is idle in Doze.
			if (Build.VERSION.SDK_INT < 23) {
				am.set(AlarmManager.RTC_WAKEUP, item.fireTime.getTimeInMillis(), sender);
			}
			else {
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.fireTime.getTimeInMillis(), sender);
			}

		}
	}

	public static void cancel(Context context, int requestCode) {
		synchronized (LOCK) {
			LocalPushItem item = loadFromDb(context, requestCode);
			if (item != null) {
				Intent intent = new Intent(context, SSLocalPush.class);
				intent.setAction("" + requestCode);
				// PendingIntent matching ignores extras, so an intent with the same component,
				// action and request code finds the alarm set in scheduleAlarm. Nothing is
				// cancelled if no item is stored for the code.
				PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);

				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(sender);

				removeFromDb(context, requestCode);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String reqCodeStr = intent.getAction();
		// An action that is not a number leaves reqCode at -1, and the lookup then uses the key
		// "-1".
		int reqCode = -1;
		try {
			reqCode = Integer.parseInt(reqCodeStr);
		} catch (Exception e) {
		}

		LocalPushItem item = loadFromDb(context, reqCode);
		if (item != null) {
			Log.i(LOG_TAG, "onReceive " + item.toJson().toString());

			Bundle bundle = buildBundle(item);
			PushMessage pushMsg = new PushMessage();
			pushMsg.parse(context, bundle);

			Bundle shownBundle = new Bundle();
			shownBundle.putString(SSLocalPush.EXTRA_PUSH_INFO, item.toJson().toString());

			// Items built through schedule all carry messageId 0.
			PushNotifier.showNotification(context, pushMsg, item.messageId, shownBundle);

		}
		else {
			Log.i(LOG_TAG, "onReceive item = null");
		}

		// Removal runs whether or not an item was found, so each stored item is shown at most
		// once.
		removeFromDb(context, reqCode);
	}
}
