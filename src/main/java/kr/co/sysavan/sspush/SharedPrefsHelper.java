/*
 * Keeps the push module's settings in one private SharedPreferences file, read through typed
 * getters and written through setters that write only when the stored value differs and report
 * whether they did. Every accessor is static synchronized on the class, so a setter's
 * read-compare-write cannot interleave with another accessor call in the same process.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPrefsHelper {
    /**
     * Each value below is the literal name stored in the file, so renaming one leaves data saved
     * under the old name unreadable.
     */
    public static final String BIG_VIEW_KEY = "big_view";

    public static final String CIRCLE_COLOR_KEY = "noticenter_circle_color";

    public static final String PUSH_CLIENT_CLASS_KEY = "pushclient_classname";
    public static final String PLAYER_KEY = "ssapi_playerkey";

    public static final String TOPICS_KEY = "ssapi_topics";
    public static final String SYSTEM_TOPICS_KEY = "ssapi_topics_for_system";

    /**
     * Name of the single file every accessor opens in MODE_PRIVATE; changing it starts from an
     * empty store.
     */
    private static final String PREFS_NAME = "kr.co.sysavan.sspush";

    public static final String TARGET_INTENT_KEY = "target_intent";
    public static final String PUSH_ON_OFF_KEY = "push_onoff";
    public static final String PAUSE_PUSH_KEY = "pause_push";
    public static final String BADGE_ENABLED_KEY = "badge_enabled";
    public static final String SENDER_ID_KEY = "sender_id";

    public static final String OLD_APP_ID_KEY = "appid_old_cmsid";
    /**
     * Still read by SubscribeTask.sendToServer as the app id when OLD_APP_ID_KEY holds nothing.
     */
    @Deprecated
    public static final String APP_NAME_KEY = "app_name";
    public static final String APP_VERSION_KEY = "app_version";

    public static final String DEVICE_UID_KEY = "device_uid";
    public static final String DEVICE_TOKEN_KEY = "device_token";
    public static final String DEVICE_NAME_KEY = "device_name";
    public static final String DEVICE_MODEL_KEY = "device_model";
    public static final String DEVICE_VERSION_KEY = "device_version";
    public static final String LANGUAGE_KEY = "langugage";
    public static final String TIMEZONE_KEY = "timezone";
    public static final String COUNTRY_KEY = "country";

    /**
     * Set to false by SubscribeTask once the server accepts a subscription request.
     */
    public static final String DIRTY_KEY = "dirty";
    public static final String REGISTER_COUNT_KEY = "register_cnt2";

    public static final String MSG_ID_KEY = "msg_id";
    public static final String MSG_ID_TIME_KEY = "msg_id_time";

    public static final String NOTICE_APP_NAME_KEY = "noticenter_appname";
    public static final String NOTICE_ICON_KEY = "noticenter_icon";
    public static final String NOTICE_SMALL_ICON_KEY = "noticenter_small_icon";
    public static final String NOTICE_LARGE_AND_SMALL_ICON_KEY = "noticenter_use_large_and_small_icon";


    public static final String BIG_PIC_RES_ID_KEY = "big_pic_resid";
    public static final String BIG_PIC_URI_KEY = "big_pic_uri";


    /**
     * Returns "" rather than null for a missing key, so callers test the result with
     * TextUtils.isEmpty.
     */
    static synchronized String getString(Context context, String key) {
        return getSharedPreferences(context).getString(key, "");
    }

    static synchronized boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    static synchronized int getInt(Context context, String key, int defaultValue) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    static synchronized boolean setStringIfChanged(Context context, String key, String newValue) {
        boolean changed = false;
        final SharedPreferences prefs = getSharedPreferences(context);
        // The default is built to differ from newValue, so a missing key always counts as a change
        // and is written; e.g. newValue "abc" reads back "NOTabc".
        String oldValue = prefs.getString(key, "NOT" + newValue);
        if (!oldValue.equals(newValue)) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, newValue);
            // commit() writes before returning; its result is not checked, so changed is true
            // whether or not the write succeeded.
            editor.commit();
            changed = true;
        }
        return changed;
    }

    static synchronized boolean setIntIfChanged(Context context, String key, int newValue) {
        boolean changed = false;
        final SharedPreferences prefs = getSharedPreferences(context);
        // newValue + 1 never equals newValue, even at Integer.MAX_VALUE where it wraps to
        // MIN_VALUE; e.g. storing 3 under a missing key reads 4, writes 3 and returns true, and a
        // second call reads 3 and returns false.
        int oldValue = prefs.getInt(key, newValue + 1);
        if (oldValue != newValue) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, newValue);
            editor.commit();
            changed = true;
        }
        return changed;
    }

    static synchronized boolean setBoolean(Context context, String key, boolean newValue) {
        boolean changed = false;
        final SharedPreferences prefs = getSharedPreferences(context);
        // The default is the opposite of newValue, so the first call for a missing key always
        // writes.
        boolean oldValue = prefs.getBoolean(key, !newValue);
        if (oldValue != newValue) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, newValue);
            editor.commit();
            changed = true;
        }
        return changed;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
