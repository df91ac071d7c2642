/*
 * Turns an incoming push payload into an Android status-bar notification. handlePushMessage takes
 * a Bundle, which parseJsonBundle can build from JSON text. It drops repeated message ids, parses
 * a PushMessage and passes it to showNotification. That method runs a chain of filters, then
 * builds the notification's icons, sound, vibration, lights, tap intent and style, and hands the
 * result to postNotification, which posts it, updates the badge, may wake the screen and tells the
 * callback. Shared state lives in SharedPrefsHelper (the last message id) and
 * SSInterProcessDataProvider (recent uid history). Remote big pictures are downloaded on
 * PushManager.EXECUTOR and posted later through PushManager.MAIN_HANDLER.
 */
package kr.co.sysavan.sspush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import kr.co.sysavan.sspatcher.ActivityTracker;
import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.DownloadTask;
import kr.co.sysavan.sspatcher.FileUtils;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the class holds no per-instance state; shared state lives in
 * SharedPrefsHelper, SSInterProcessDataProvider and PushManager.
 */
public class PushNotifier {

    /**
     * Uses PushManager's log tag so messages from both classes can be filtered together.
     */
    static final String TAG = kr.co.sysavan.sspush.PushManager.LOG_TAG;
    private static final int RESERVED_LEVEL = 4;

    /**
     * Bad JSON is logged and yields an empty Bundle rather than an exception, and
     * handlePushMessage then ignores that empty Bundle.
     */
    public static Bundle parseJsonBundle(String msgJson) {
        Bundle msgBundle = null;
        try {
            JSONObject obj = new JSONObject(msgJson);
            msgBundle = jsonToBundle(obj);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            msgBundle = new Bundle();
        }
        return msgBundle;
    }

    /**
     * Copies each top-level key of the object into a Bundle, recursing into nested objects so they
     * become nested Bundles; if an exception occurs partway, the keys copied so far are still
     * returned.
     */
    private static Bundle jsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        try {
            final Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                final String key = iter.next();
                // Android's org.json reports whole numbers as Integer or Long and decimals as
                // Double, so those branches keep numeric types.
                final Object value = json.get(key);

                if (value instanceof JSONObject) {
                    bundle.putBundle(key, jsonToBundle((JSONObject) value));
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, (Float) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else {
                    // Booleans, arrays and JSONObject.NULL end up here as their string form, e.g.
                    // true becomes "true" and an array becomes its JSON text.
                    bundle.putString(key, String.valueOf(value));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return bundle;
    }

    /**
     * The cache name depends only on the URI, so the same image URL always maps to the same file
     * and a later message with that URL can reuse it.
     */
    public static File getCacheFile(Context context, String uri) {
        String extName = getFileExtension(uri);
        String filename = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The MD5 digest is 16 bytes, and each byte becomes two lowercase hex digits, giving a
            // 32-character name.
            byte[] bytes = md5.digest(uri.getBytes());
            StringBuffer hexStr = new StringBuffer();
            for (byte b : bytes) {
                hexStr.append(String.format("%02x", b));
            }
            filename = hexStr.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        if (!TextUtils.isEmpty(extName)) {
            filename = filename + "." + extName;
        }

        // For a URI ending in "/a.png" the result is the cache directory plus "sspush_", 32 hex
        // digits and ".png".
        filename = "sspush_" + filename;
        return new File(context.getCacheDir(), filename).getAbsoluteFile();
    }

    /**
     * Posts nothing while ActivityTracker reports live activities, unless PushManager.showAlways
     * is set; if the NotificationManager service is null, nothing is posted and the callback is
     * not told.
     */
    protected static void postNotification(Notification notification,
            int messageID, Context context, String activityClass, PushManager.PushCallback callback,
            PushMessage pushMsg) {
        if (PushManager.showAlways || !ActivityTracker.hasActivities()) {
            final NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Android replaces a posted notification that has the same id, so a later post for
                // the same message updates it in place.
                manager.notify(messageID, notification);
                // Badge update, wake lock and onNotified run only after notify has been called, so
                // they track notifications that were really posted.
                reportPushSent(context, pushMsg, activityClass);

                acquireWakeLock(context, pushMsg);

                if (callback != null) {
                    callback.onNotified(pushMsg.toBundle());
                }
            }
        }
    }

    /**
     * Entry point for a raw message Bundle; a paused push state or an empty or null Bundle ends it
     * silently.
     */
    public static void handlePushMessage(Context context, Bundle msgBundle) {
        if (PushManager.isPushPaused(context)) {
            return;
        }

        if (msgBundle == null || msgBundle.isEmpty()) {
            return;
        }

        // The numeric msg_id doubles as the notification id passed to showNotification.
        int timestamp = 0;
        String messageID = "0";
        try {
            messageID = msgBundle.getString("msg_id");
            timestamp = Integer.parseInt(messageID);
        } catch (Exception e) {
            // A missing or non-numeric msg_id makes parseInt throw, so the current time, cast to
            // int, supplies both the id and its string form.
            timestamp = (int) System.currentTimeMillis();
            messageID = String.valueOf(timestamp);
        }
        // message id 중복 체크
        String prevMessageID = SharedPrefsHelper.getString(context, SharedPrefsHelper.MSG_ID_KEY);
        // Only the single most recent id is kept, so a message is dropped only when it repeats the
        // one just before it.
        if (prevMessageID.length() > 0 && prevMessageID.equalsIgnoreCase(messageID)) {
            return;
        }
        // The id is stored before any filtering, so a message that a later check rejects still
        // counts as seen.
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.MSG_ID_KEY, messageID);

        // 푸시 메시지 생성
        PushMessage pushMsg = new PushMessage();
        pushMsg.parse(context, msgBundle);

        // 알림 띄우기
        showNotification(context, pushMsg, timestamp, null);
    }

    /**
     * Does nothing unless the message asks for wakeOn; the screen-brightening lock is held for
     * about 5000 ms and then released on the main handler.
     */
    protected static void acquireWakeLock(Context context, PushMessage pushMsg) {
        final boolean wakeOn = pushMsg.wakeOn;
        PowerManager.WakeLock wakeLock = null;
        if (wakeOn) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                         PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "sspush");
                if (wakeLock != null) {
                    try {
                        wakeLock.acquire();
                    } catch (SecurityException e) {
                        // Without the WAKE_LOCK permission, acquire throws SecurityException; the
                        // lock is then dropped to null so the delayed release skips it.
                        LogUtil2.logErrorWithThrowable(TAG, "WAKE_LOCK permission missed", e);
                        wakeLock = null;
                    }
                }
            }

            final PowerManager.WakeLock heldLock = wakeLock;
            // The release is scheduled even when no lock was acquired, and the runnable checks
            // heldLock for null before releasing.
            PushManager.MAIN_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (heldLock != null) {
                        heldLock.release();
                    }
                }
            }, 5000);
        }
    }

    /**
     * Every check below returns early without posting, in this order: paused, callback
     * shouldDisplay, minimum app version, expiry, country, uid history, callback shouldNotify.
     * messageID is the notification id, so reusing it replaces a shown notification.
     */
    public static void showNotification(final Context context, final PushMessage pushMsg,
            final int messageID, Bundle secondaryExtra) {
        if (PushManager.isPushPaused(context)) {
            return;
        }

        final PushManager.PushCallback callback = PushManager.getCallback();
        if (callback != null) {
            if (!callback.shouldDisplay(pushMsg.toBundle())) {
                return;
            }
        }

        if (!TextUtils.isEmpty(pushMsg.minimumAppVersion)) {
            String appVerStr = SharedPrefsHelper.getString(context, SharedPrefsHelper.APP_VERSION_KEY);
            boolean verComparable = false;
            float minimumAppVer = 0f;
            float appVer = 0f;
            // Versions are compared as single floats, so a value such as "1.2.3" fails to parse;
            // the check is then skipped and the message is shown.
            try {
                minimumAppVer = Float.parseFloat(pushMsg.minimumAppVersion);
                appVer = Float.parseFloat(appVerStr);
                verComparable = true;
            } catch (Exception e) {
                verComparable = false;
            }

            // The message is dropped only when both versions parse and the required version is
            // higher, e.g. minimum "2.1" against installed "2.0".
            if (verComparable && minimumAppVer > appVer) {
                // 지정 버전 이하는 표시하지 않음
                return;
            }
        }

        if (!TextUtils.isEmpty(pushMsg.expiredDate)) {
            boolean notExpired = true;
            String str = pushMsg.expiredDate;
            // A short date is padded with zeros, so an 8-digit yyyyMMdd value gets "000000" and
            // means midnight at the start of that day.
            while (str.length() < "yyyyMMddHHmmss".length()) {
                str += "0";
            }
            // The date is read in the device's default time zone; an unparsable date leaves
            // notExpired true and the message is shown.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = dateFormat.parse(str);
                Date now = new Date(System.currentTimeMillis());
                // The message is dropped once now reaches or passes the expiry instant.
                if (now.compareTo(date) >= 0) {
                    notExpired = false;
                }
            } catch (ParseException e) {
            }

            if (!notExpired) {
                return;
            }
        }

        {
            boolean shouldSend = true;
            String country = Locale.getDefault().getCountry();
            country = country.toLowerCase(Locale.US);
            // A non-empty include list takes priority and the exclude list is then ignored;
            // entries are trimmed and matched without case, so "kr, US" matches a device country
            // of "US".
            if (!TextUtils.isEmpty(pushMsg.includeCountries)) {
                shouldSend = false;
                String[] countryArr = pushMsg.includeCountries.split(",");
                for (String e : countryArr) {
                    e = e.trim();
                    if (e.equalsIgnoreCase(country)) {
                        shouldSend = true;
                        break;
                    }
                }
            } else if (!TextUtils.isEmpty(pushMsg.excludeCountries)) {
                String[] countryArr = pushMsg.excludeCountries.split(",");
                for (String e : countryArr) {
                    e = e.trim();
                    if (e.equalsIgnoreCase(country)) {
                        shouldSend = false;
                        break;
                    }
                }
            }

            if (!shouldSend) {
                return;
            }
        }

        // Uid history applies only when the message has a uid and asks to be ignored if that uid
        // was seen; uids are compared in lowercase US form.
        if (!TextUtils.isEmpty(pushMsg.uid) && pushMsg.ignoreIfEqual) {
            boolean shouldSend = true;
            String targetUid = pushMsg.uid.toLowerCase(Locale.US).trim();

            // check current process
            ArrayList<String> uidList = new ArrayList<String>();
            try {
                // This process's own history is a JSON array stored under "sspush_history_log",
                // with "[]" when nothing is stored yet.
                String strJson = SSInterProcessDataProvider.getString(
                        context, "sspush_history_log", "[]");
                JSONArray array = new JSONArray(strJson);
                for (int ii = 0; ii < array.length(); ii++) {
                    String uid = array.getString(ii).toLowerCase(Locale.US);
                    if (targetUid.equals(uid)) {
                        // A match in this process's own history returns at once, leaving that
                        // history unchanged.
                        return;
                    }
                    uidList.add(uid);
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

            // check other processes
            for (SSInterProcessDataProvider.ProcessValue v : SSInterProcessDataProvider.getAllValues(context,
                    "sspush_history_log")) {
                // Once another process's history has matched, the loop stops reading the rest.
                if (!shouldSend) {
                    break;
                }
                try {
                    JSONArray array = new JSONArray(v.value);
                    for (int ii = 0; ii < array.length(); ii++) {
                        String uid = array.getString(ii).toLowerCase(Locale.US);
                        if (targetUid.equals(uid)) {
                            shouldSend = false;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }

            // The uid is appended even when another process already saw it, and only the last 20
            // uids are kept, with the oldest removed from the front.
            uidList.add(targetUid);
            while (uidList.size() > 20) {
                uidList.remove(0);
            }
            try {
                JSONArray array = new JSONArray(uidList);
                String strJson = array.toString();
                // The trimmed list is saved before the shouldSend check, so a rejected uid is
                // still recorded for later messages.
                SSInterProcessDataProvider.putString(context, "sspush_history_log", strJson);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

            if (!shouldSend) {
                return;
            }
        }

        // shouldNotify is asked only after all built-in filters have passed, while shouldDisplay
        // was asked before them.
        if (callback != null) {
            if (!callback.shouldNotify(pushMsg.toBundle())) {
                return;
            }
        }

        // 빌더 생성
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // From Lollipop on, a separate small icon resource (neither 0 nor -1) is used with
        // smallIconColor; otherwise largeIconRes serves as both the large bitmap and the small
        // icon.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if(pushMsg.smallIconRes != -1 && pushMsg.smallIconRes != 0){
                // The large icon is decoded from largeIconRes only when PushManager enables large
                // icons, and a failed decode (null bitmap) is simply skipped.
                if(PushManager.isLargeIconEnabled(context)) {
                    Resources res = context.getResources();
                    Bitmap bm = BitmapFactory.decodeResource(res, pushMsg.largeIconRes);
                    if (bm != null) {
                        builder.setLargeIcon(bm);
                    }
                }
                //다른 아이콘이 있음
                builder.setSmallIcon(pushMsg.smallIconRes);
                builder.setColor(pushMsg.smallIconColor);

            } else { // 다른 아이콘이 없음 largeIcon을 사용
                Resources res = context.getResources();
                Bitmap bm = BitmapFactory.decodeResource(res, pushMsg.largeIconRes);
                if (bm != null) {
                    builder.setLargeIcon(bm);
                }
                builder.setSmallIcon(pushMsg.largeIconRes);
            }
        } else {
            // Before Lollipop only largeIconRes is set, as the small icon, and no large bitmap is
            // added.
            builder.setSmallIcon(pushMsg.largeIconRes);
        }
        builder.setAutoCancel(true);

        builder.setContentTitle(pushMsg.title);
        builder.setContentText(pushMsg.msg);
        builder.setTicker(pushMsg.ticker);

        // Each of sound, vibrate and light is on only for "def", "sys" or "custom" in any case;
        // any other value turns it off.
        boolean soundOn = pushMsg.sound.equalsIgnoreCase("def") ||
                pushMsg.sound.equalsIgnoreCase("sys") ||
                pushMsg.sound.equalsIgnoreCase("custom");
        boolean vibrateOn = pushMsg.vibrate.equalsIgnoreCase("def") ||
                pushMsg.vibrate.equalsIgnoreCase("sys") ||
                pushMsg.vibrate.equalsIgnoreCase("custom");
        boolean lightOn = pushMsg.light.equalsIgnoreCase("def") ||
                pushMsg.light.equalsIgnoreCase("sys") ||
                pushMsg.light.equalsIgnoreCase("custom");

        if (vibrateOn) {
            // Without the VIBRATE permission, vibration is switched off so neither the default nor
            // a custom pattern is applied.
            boolean hasPermission = (PackageManager.PERMISSION_GRANTED ==
                    context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE));
            if (!hasPermission) {
                // permission missed, forcefully void
                vibrateOn = false;
            }
        }

        int defaults = 0;
        // For example sound "def", vibrate "none" and light "sys" give DEFAULT_SOUND |
        // DEFAULT_LIGHTS; only when all three are on is DEFAULT_ALL used.
        if (!(soundOn && vibrateOn && lightOn)) {
            if (soundOn) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            if (vibrateOn) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (lightOn) {
                defaults |= Notification.DEFAULT_LIGHTS;
            }
        } else {
            defaults = Notification.DEFAULT_ALL;
        }

        builder.setDefaults(defaults);

        // A custom pattern is a comma-separated list of milliseconds, e.g. "0, 300, 200, 300"
        // becomes {0, 300, 200, 300}.
        if (vibrateOn && pushMsg.vibrate.equalsIgnoreCase("custom") && pushMsg.vibratePatterns.length() > 0) {
            String[] items = pushMsg.vibratePatterns.split(",");
            long[] vibPat = new long[items.length];
            int index = 0;
            for (String e : items) {
                // A non-numeric item makes Long.parseLong throw NumberFormatException, and nothing
                // in this method catches it.
                vibPat[index++] = Long.parseLong(e.trim());
            }
            builder.setVibrate(vibPat);
        }

        // 클릭 이벤트 구성
        String activityName = PushManager.getActivityClassName(context);
        Intent notificationIntent = null;
        // An intent from the callback takes priority, and touchEvt is used only when the callback
        // is absent or returns null.
        if (callback != null) {
            notificationIntent = callback.getIntent(pushMsg.toBundle());
        }
        if (notificationIntent == null) {
            if (pushMsg.touchEvt.equalsIgnoreCase("def")) {
                final String activityPath = activityName;
                // 입력된 activity 지정에 오류가 있을수 있기 때문에 default를 구성해 놓음
                notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                // The launcher activity's class is kept as a fallback for when the configured
                // activity name cannot be loaded.
                String className = notificationIntent.getComponent().getClassName();
                if (TextUtils.isEmpty(activityPath)) {
                    //액비비티 지정을 하지 않은 경우입니다.
                    activityName = className;
                }
                // If the configured name fails and the launcher class also fails to load,
                // notificationIntent is still the launch intent built above, and only activityName
                // is changed.
                try {
                    //지정 activity 를 찾습니다.
                    notificationIntent = new Intent(context, Class.forName(activityName));
                } catch (ClassNotFoundException e) {
                    //지정 activity 가 없는 경우 입력된 actitivyName 기본값이 잘못되었을수 있기 때문에 디폴트 액티비티 클래스를 사용합니다.
                    try {
                        notificationIntent = new Intent(context, Class.forName(className));
                        activityName = className;
                    } catch (ClassNotFoundException e1) {
                        //그래도 없는 경우 에러
                        Log.e(TAG, "", e1);
                        activityName = className;
                    }
                }
                // The extras go on whichever intent survived the lookups; secondaryExtra is merged
                // last, so its keys override push_title, push_msg and push_infos.
                notificationIntent.putExtra("push_title", pushMsg.bigTitle);
                notificationIntent.putExtra("push_msg", pushMsg.bigMsg);
                notificationIntent.putExtra("push_infos", pushMsg.toBundle());
                // These flags start the activity in a task from outside an activity and reuse an
                // instance at the top of the stack rather than stacking a new copy.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (secondaryExtra != null) {
                    notificationIntent.putExtras(secondaryExtra);
                }
            } else if (pushMsg.touchEvt.equalsIgnoreCase("run_app") || pushMsg.touchEvt.equalsIgnoreCase("market")) {
                // no intent is built for these events: the tap does nothing, as for "none"
                notificationIntent = new Intent();
            } else if (pushMsg.touchEvt.equalsIgnoreCase("web")) {
                try {
                    // Any exception while building the view intent, such as a null touchEvtData,
                    // falls back to an empty intent.
                    String url = pushMsg.touchEvtData.trim();
                    notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                } catch (Exception e) {
                    notificationIntent = new Intent();
                }
            } else if (pushMsg.touchEvt.equalsIgnoreCase("none")) {
                notificationIntent = new Intent();
            }
        }
        // Request code 0 is used for every message; with FLAG_CANCEL_CURRENT a matching earlier
        // PendingIntent is canceled before the new one is created.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // 작성
        if (pushMsg.style.equalsIgnoreCase("txt")) {
            // "txt" and "bigtxt" build the same big-text notification; any other style that is not
            // "bigpic" is never posted.
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.setBigContentTitle(pushMsg.bigTitle);
            style.bigText(pushMsg.bigMsg);

            postNotification(style.build(), messageID, context, activityName, callback, pushMsg);
        } else if (pushMsg.style.equalsIgnoreCase("bigtxt")) {
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.setBigContentTitle(pushMsg.bigTitle);
            style.bigText(pushMsg.bigMsg);

            postNotification(style.build(), messageID, context, activityName, callback, pushMsg);
        } else if (pushMsg.style.equalsIgnoreCase("bigpic")) {
            // For "def" the image comes first from the configured default URI, then from the
            // default resource id, and the plain notification is posted if both give no bitmap.
            if (pushMsg.img.equalsIgnoreCase("def")) {
                Bitmap bitmap = null;
                String defaultBigPicUri = PushManager.getDefaultBigPicUri(context);
                if (!TextUtils.isEmpty(defaultBigPicUri)) {
                    bitmap = loadBitmap(context, defaultBigPicUri);
                }
                if (bitmap == null) {
                    int defaultBigPicResId = PushManager.getDefaultBigPicResId(context);
                    if (defaultBigPicResId != 0 && defaultBigPicResId != -1) {
                        try {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), defaultBigPicResId);
                        } catch (Throwable e) {
                            LogUtil2.logErrorWithThrowable(TAG, "", e);
                        }
                    }
                }

                if (bitmap != null) {
                    final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                    style.setBigContentTitle(pushMsg.bigTitle);
                    style.setSummaryText(pushMsg.msg);
                    style.bigPicture(bitmap);

                    postNotification(style.build(), messageID, context, activityName, callback, pushMsg);
                } else {
                    postNotification(builder.build(), messageID, context, activityName, callback, pushMsg);
                }
            } else if (pushMsg.img.startsWith("http")) {
                // Title and message are copied into finals because the download callback uses them
                // later on another thread.
                final String url = pushMsg.img;
                final String title = pushMsg.bigTitle;
                final String msg = pushMsg.bigMsg;
                File file = getCacheFile(context, pushMsg.img);
                // A cached copy is posted at once; the download below runs either way and reposts
                // with the same id, so its result replaces the cached one.
                if (file.exists()) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                        style.setBigContentTitle(title);
                        style.setSummaryText(msg);
                        style.bigPicture(bitmap);

                        postNotification(style.build(), messageID, context, activityName, callback, pushMsg);

                        LogUtil2.logDebug(TAG, "notify from cached image");
                    } catch (Throwable e) {
                        LogUtil2.logErrorWithThrowable(TAG, "", e);
                        // A cached file that fails to decode is deleted, and the download below
                        // writes it again.
                        file.delete();
                    }
                }

                // The download uses two 10000 ms timeouts; the listener is attached before
                // executeOnExecutor starts the task.
                final DownloadTask downloadTask = new DownloadTask();
                downloadTask.downloadWithTimeouts(url, 10000, 10000);
                final File finalFile = file;
                final String launchClass = activityName;
                downloadTask.setListener(new DownloadTask.DownloadListener() {
                            @Override
                            public void onComplete(final int statusCode, final Boolean success,
                                    final Boolean forceQuit) {
                                // Decoding and writing the file run on PushManager.EXECUTOR, off
                                // the thread that delivers onComplete.
                                new BackgroundTask.SimpleTask() {
                                    @Override
                                    protected void runBackground() {
                                        final Bitmap result;
                                        Bitmap bitmap = null;
                                        // Decoding is tried only when the download succeeded with
                                        // HTTP 200; otherwise result stays null and the plain
                                        // notification is posted.
                                        if (success && statusCode == HttpURLConnection.HTTP_OK) {
                                            byte[] data = downloadTask.getData();
                                            try {
                                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                // The bytes are written to the cache file after the
                                                // decode call, so the next message with this URL can
                                                // be shown from disk before its download ends.
                                                FileUtils.writeBytes(finalFile, data);
                                            } catch (Throwable e) {
                                                LogUtil2.logErrorWithThrowable(TAG, "", e);
                                            }
                                        }
                                        result = bitmap;

                                        // The notification is built and posted on the main
                                        // handler, reusing the builder configured earlier with the
                                        // same messageID.
                                        PushManager.MAIN_HANDLER.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (result != null) {
                                                    LogUtil2.logInfo(TAG, "BigPicturePush Bitmap success");
                                                    final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                                                    style.setBigContentTitle(title);
                                                    style.setSummaryText(msg);
                                                    style.bigPicture(result);
                                                    postNotification(style.build(), messageID, context, launchClass, callback, pushMsg);
                                                } else {
                                                    LogUtil2.logInfo(TAG, "BigPicturePush Bitmap failed");
                                                    postNotification(builder.build(), messageID, context, launchClass, callback, pushMsg);
                                                }
                                            }
                                        });

                                    }
                                }.executeOnExecutor(PushManager.EXECUTOR);
                            }
                        }
                );
                downloadTask.executeOnExecutor(PushManager.EXECUTOR);
            } else {
                // Other image values, such as content, file or asset URIs, are loaded
                // synchronously on the current thread.
                Bitmap bitmap = loadBitmap(context, pushMsg.img);
                if (bitmap != null) {
                    final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                    style.setBigContentTitle(pushMsg.bigTitle);
                    style.setSummaryText(pushMsg.msg);
                    style.bigPicture(bitmap);

                    postNotification(style.build(), messageID, context, activityName, callback, pushMsg);
                } else {
                    postNotification(builder.build(), messageID, context, activityName, callback, pushMsg);
                }
            }
        }

    }

    /**
     * Only sets the badge when badgeCount is above zero, and any exception from setting it is
     * ignored so posting is not affected.
     */
    protected static void reportPushSent(Context context, PushMessage pushMsg, String launchClass) {
        try {
            final int badgeCount = pushMsg.badgeCount;
            if (badgeCount > 0) {
                PushManager.setBadgeCount(context, badgeCount);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns null on any failure, including a missing file or undecodable data, after logging it;
     * the stream is closed in every case.
     */
    private static Bitmap loadBitmap(Context context, String imgUri) {
        InputStream inputStream = null;
        String imgPath = imgUri;
        Bitmap bitmap = null;
        try {
            if (imgPath.startsWith("file:///android_asset/")) {
                int FILE_ANDROID_ASSET_LEN = "file:///android_asset/".length();
                String assetPath = imgPath.substring(FILE_ANDROID_ASSET_LEN);
                inputStream = context.getAssets().open(assetPath);
            } else {
                // Every other URI goes through the ContentResolver, which handles content, file
                // and android.resource schemes.
                inputStream = context.getContentResolver().openInputStream(Uri.parse(imgUri));
            }

            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Throwable e) {
            LogUtil2.logErrorWithThrowable(TAG, "", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return bitmap;
    }

    private static String getFileExtension(String uri) {
        String extName = "";
        int dotindex = uri.lastIndexOf('.');
        int slashindex = uri.lastIndexOf('/');
        // The length test allows at most four characters after the dot: "/a.png" gives "png",
        // while "/a.backup" gives "".
        if (dotindex != -1 && dotindex > slashindex && dotindex + 2 + 4 > uri.length()) {
            // only extensions of up to four characters
            extName = uri.substring(dotindex + 1, uri.length());
        }
        return extName;
    }
}
