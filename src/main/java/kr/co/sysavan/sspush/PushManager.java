/*
 * Static hub for push setup. configure stores device details and builder settings in the sspush
 * preferences and hands off to the GCM provider, and the getters and setters here read and write
 * those preferences for the rest of the push code. The provider is named by a stored class name,
 * created by reflection on demand, and cached in a static field that is cleared whenever the
 * stored name changes. Background work goes to EXECUTOR one task at a time, and MAIN_HANDLER posts
 * back to the main thread.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import kr.co.sysavan.sspatcher.AppUtil;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.StoragePaths;
import kr.co.sysavan.sspatcher.WebLog;

/**
 * Push settings, kept in the sspush preferences (SharedPrefsHelper), the active push provider, and
 * the executor and main-thread handler the push code runs on.
 */
public class PushManager {
    public static final String LOG_TAG = "SSPush";

    /** Push background work runs here, one task at a time. */
    public static final Executor EXECUTOR = new StoragePaths(LOG_TAG);

    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** When set, notifications are shown even while an activity of the app is running. */
    static boolean showAlways = false;

    private static PushCallback callback = null;
    private static PushProvider provider = null;

    public enum ProviderType {
        /**
         * configure acts only on GoogleGCM; for the other values it saves device details and
         * applies the builder but starts no provider.
         */
        GoogleGCM, Baidu, XiaomiMiPush, AmazonADM, None
    }

    /** Lets the app filter push messages, choose the intent a tap opens, and hear of shown ones. */
    public interface PushCallback {
        boolean shouldDisplay(Bundle pushInfo);

        boolean shouldNotify(Bundle pushInfo);

        Intent getIntent(Bundle pushInfo);

        void onNotified(Bundle pushInfo);
    }

    /**
     * Sets push up from the builder: the app and device the notify server is told of, its display settings, then its
     * provider, which registers in its own configure (the stored one is let go first, so a start registers once).
     */
    public static void configure(Context context, PushBuilder builder) {
        // Device details are saved before the builder and provider run, so registration sees
        // current values.
        saveDeviceInfo(context);
        setProvider(context, "");
        // Builder settings are stored before the provider's configure runs.
        builder.apply(context);
        if (builder.provider == ProviderType.GoogleGCM) {
            new SSPush_GCM().configure(context, builder);
        }
    }

    /** The app and device fields that SubscribeTask sends; the app is known to the notify server by its package name. */
    private static void saveDeviceInfo(Context context) {
        // setStringIfChanged skips the write when the value is unchanged; the changed flag it
        // returns is not needed here.
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.APP_NAME_KEY, context.getPackageName());
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.APP_VERSION_KEY, WebLog.getVersionName(context));
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.DEVICE_UID_KEY, AppUtil.getDeviceId(context));
        // Build.DEVICE is the hardware codename, not a user-given device name.
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.DEVICE_NAME_KEY, Build.DEVICE);
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.DEVICE_MODEL_KEY, Build.MODEL);
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.DEVICE_VERSION_KEY, Build.VERSION.RELEASE);
        // Typical values of these three: "ko", "KR" and "Asia/Seoul".
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.LANGUAGE_KEY, Locale.getDefault().getLanguage());
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.COUNTRY_KEY, Locale.getDefault().getCountry());
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.TIMEZONE_KEY, TimeZone.getDefault().getID());
    }

    static PushCallback getCallback() {
        return callback;
    }

    static Context resolveContext(Context context) {
        // Prefers the application context so that no Activity is held; falls back to the given
        // context when that is null.
        final Context appContext = context.getApplicationContext();
        return (appContext != null) ? appContext : context;
    }

    /** Stores the class name of the provider that handles registration. */
    static void setProvider(Context context, String className) {
        // The cache is cleared only when the stored name really changes, under the same class lock
        // that getProvider holds.
        if (SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.PUSH_CLIENT_CLASS_KEY, className)) {
            synchronized (PushManager.class) {
                provider = null;
            }
        }
    }

    /** The stored provider, created by its class name; null when none is stored or it can't be created. */
    static synchronized PushProvider getProvider(Context context) {
        final String className = SharedPrefsHelper.getString(context, SharedPrefsHelper.PUSH_CLIENT_CLASS_KEY);
        // The cache is reused only while its class matches the stored name; after the name changes
        // from A to B, the next call drops A and builds B.
        if (provider != null && provider.getClass().getName().equals(className)) {
            return provider;
        }
        provider = null;
        if (!TextUtils.isEmpty(className)) {
            try {
                // Needs an accessible no-argument constructor. A missing class, a failed
                // construction or a class that is not a PushProvider is logged and leaves null,
                // and the next call tries again.
                provider = (PushProvider) Class.forName(className).newInstance();
            } catch (Exception e) {
                LogUtil2.logErrorWithThrowable(LOG_TAG, "push provider " + className, e);
            }
        }
        return provider;
    }

    /** Registers with the stored provider when push is on, unregisters when it is off. */
    static void refreshRegistration(Context context) {
        final PushProvider p = getProvider(context);
        // Without a provider nothing is registered or unregistered.
        if (p == null) {
            return;
        }
        if (isPushOn(context)) {
            p.register(context);
        } else {
            p.unregister(context);
        }
    }

    static void setSenderId(Context context, String senderId) {
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.SENDER_ID_KEY, senderId);
    }

    static boolean isPushOn(Context context) {
        // Push counts as on until the preference says otherwise.
        return SharedPrefsHelper.getBoolean(context, SharedPrefsHelper.PUSH_ON_OFF_KEY, true);
    }

    static boolean isPushPaused(Context context) {
        return SharedPrefsHelper.getBoolean(context, SharedPrefsHelper.PAUSE_PUSH_KEY, false);
    }

    /** The topics and system topics, each stored comma-separated. */
    static Set<String> getTopics(Context context) {
        // LinkedHashSet keeps first-seen order and drops repeats: "news, sale" and "sys,news" give
        // news, sale, sys. Blank entries, including an empty stored string, are skipped.
        final Set<String> topics = new LinkedHashSet<String>();
        for (String key : new String[] {SharedPrefsHelper.TOPICS_KEY, SharedPrefsHelper.SYSTEM_TOPICS_KEY}) {
            for (String topic : SharedPrefsHelper.getString(context, key).split(",")) {
                if (topic.trim().length() > 0) {
                    topics.add(topic.trim());
                }
            }
        }
        return topics;
    }

    static void setLauncherClassName(Context context, String className) {
        SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.TARGET_INTENT_KEY, className);
    }

    /** The activity a tapped notification opens. */
    static String getActivityClassName(Context context) {
        return SharedPrefsHelper.getString(context, SharedPrefsHelper.TARGET_INTENT_KEY);
    }

    static void setChannelName(Context context, String channelName) {
        // Stored under a literal key rather than a SharedPrefsHelper constant.
        SharedPrefsHelper.setStringIfChanged(context, "channel_name", channelName);
    }

    static void setUseDefaults(Context context, boolean useDefaults) {
        SharedPrefsHelper.setBoolean(context, "use_defaults", useDefaults);
    }

    static void setShowInForeground(Context context, boolean showInForeground) {
        // context is unused; the value lives only in the static field.
        showAlways = showInForeground;
    }

    static String getAppName(Context context) {
        return SharedPrefsHelper.getString(context, SharedPrefsHelper.NOTICE_APP_NAME_KEY);
    }

    static void setLargeIconRes(Context context, int resId) {
        SharedPrefsHelper.setIntIfChanged(context, SharedPrefsHelper.NOTICE_ICON_KEY, resId);
    }

    static int getLargeIconRes(Context context) {
        // 0 when no icon was stored.
        return SharedPrefsHelper.getInt(context, SharedPrefsHelper.NOTICE_ICON_KEY, 0);
    }

    /** A large icon is shown beside the small one only when one was set. */
    static boolean isLargeIconEnabled(Context context) {
        final int resId = getLargeIconRes(context);
        // Both 0, the getter's default, and -1 mean no large icon.
        return resId != 0 && resId != -1;
    }

    static void setSmallIconRes(Context context, int resId) {
        SharedPrefsHelper.setIntIfChanged(context, SharedPrefsHelper.NOTICE_SMALL_ICON_KEY, resId);
    }

    static int getSmallIconRes(Context context) {
        return SharedPrefsHelper.getInt(context, SharedPrefsHelper.NOTICE_SMALL_ICON_KEY, 0);
    }

    static void setSmallIconColor(Context context, int color) {
        SharedPrefsHelper.setIntIfChanged(context, SharedPrefsHelper.CIRCLE_COLOR_KEY, color);
    }

    static int getSmallIconColor(Context context) {
        return SharedPrefsHelper.getInt(context, SharedPrefsHelper.CIRCLE_COLOR_KEY, 0);
    }

    static String getDefaultBigPicUri(Context context) {
        return SharedPrefsHelper.getString(context, SharedPrefsHelper.BIG_PIC_URI_KEY);
    }

    static int getDefaultBigPicResId(Context context) {
        return SharedPrefsHelper.getInt(context, SharedPrefsHelper.BIG_PIC_RES_ID_KEY, 0);
    }

    /** Shows the count on the launcher icon, through the launchers' badge broadcast, unless badges are off. */
    static void setBadgeCount(Context context, int count) {
        // Badges are on unless the preference turns them off.
        if (!SharedPrefsHelper.getBoolean(context, SharedPrefsHelper.BADGE_ENABLED_KEY, true)) {
            return;
        }
        // A plain broadcast with no reply; launchers that do not listen for this action ignore it.
        // The class name is whatever target activity is stored.
        final Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", getActivityClassName(context));
        context.sendBroadcast(intent);
    }
}
