/*
 * Turns an incoming push payload Bundle into notification fields, and turns those fields back into
 * a Bundle. parse reads plain keys from the bundle and PushManager settings as fallbacks. If an
 * extjson string parses as a JSON object, its keys override those fallbacks. toBundle writes every
 * field out under snake_case keys. One message object keeps its state between parse calls, so any
 * field the failed-extjson reset does not touch carries over from before.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class PushMessage {
    /**
     * Values for the style field; parse falls back to TXT and forces it below API level 16.
     */
    public class StyleType {
        public static final String TXT		= "txt";
        public static final String BIG_TXT 	= "bigtxt";
        public static final String BIG_PIC 	= "bigpic";
    }

    /**
     * Values used as defaults for img, sound, vibrate, light and touchEvt.
     */
    public class ActionType {
        public static final String NONE 	= "none";
        public static final String SYS  	= "sys";
        public static final String DEF		= "def";
        public static final String CUSTOM	= "custom";
        public static final String WEB		= "web";
        public static final String RUN_APP	= "run_app";
        public static final String MARKET	= "market";
    }

    public static final String ASSET_URL_PREFIX = "file:///android_asset/";

    /**
     * These defaults hold until parse; when extjson is missing or malformed, any field outside the
     * reset block keeps them.
     */
    public int    badgeCount   = 0;
    public boolean wakeOn      = true;
    public int    largeIconRes = 0;
    public int    smallIconRes = 0;
    public int    smallIconColor = -1;
    public String style        = StyleType.TXT;
    public String img          = ActionType.DEF;
    public String ticker       = "";
    public String title        = "";
    public String msg          = "";
    public String bigTitle     = "";
    public String bigMsg       = "";
    public String sound        = ActionType.SYS;
    public String vibrate      = ActionType.SYS;
    public String vibratePatterns      = "";
    public String light        = ActionType.SYS;
    public String uid          = "";
    public boolean ignoreIfEqual = false;
    public String expiredDate = "";
    public String includeCountries = "";
    public String excludeCountries = "";
    public String meta         = "";
    public String touchEvt		= ActionType.DEF;
    public String touchEvtData 	= "";
    public String minimumAppVersion = "";

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean parse(final Context context, final Bundle bundle) {

        // get values
        PackageManager pm = context.getPackageManager();

        // A missing msg key becomes the empty string, so the later trims and copies get a non-null
        // value.
        String tmp = bundle.getString("msg");
        String msgD = (tmp != null) ? tmp : "";

        // The title falls back from the name stored in PushManager to the application label from
        // the package manager.
        String titleD = PushManager.getAppName(context);
        if (TextUtils.isEmpty(titleD)) {
            titleD = (String) pm.getApplicationLabel(context.getApplicationInfo());
        }

        // 값이 없더라도(<=0) 디폴트로 지원이 가능함.
        // 안드로이드는 별도의 프로젝트별 설계로 아이콘이 있을 수 있기 때문
        int largeIconResD = PushManager.getLargeIconRes(context);
        // Both -1 and 0 count as unset, and in either case the application's own icon is used.
        if (largeIconResD == -1 || largeIconResD == 0) {
            largeIconResD = context.getApplicationInfo().icon;
        }

        int smallIconResD = PushManager.getSmallIconRes(context);
        int smallIconColorD = PushManager.getSmallIconColor(context);

        // badge arrives as a string: "5" gives 5, while a missing, empty or non-numeric value such
        // as "x" leaves 0 because the exception is swallowed.
        int badgeCountD = 0;
        try {
            tmp = bundle.getString("badge");
            if (tmp != null && tmp.length() > 0) {
                badgeCountD = Integer.parseInt(tmp);
            }
        }
        catch (Exception e) { }

        // A missing wake_on key defaults to true.
        boolean wakeOnD = bundle.getBoolean("wake_on", true);

        // parse json ext data
        boolean resultExtJson = false;
        // Any key present in extjson wins over the bundle-derived default. A malformed string
        // throws in the JSONObject constructor before any field is assigned, leaving resultExtJson
        // false for the reset below.
        tmp = bundle.getString("extjson");
        if (tmp != null) {
            try {
                JSONObject jobj = new JSONObject(tmp);

                // extjson uses badge_cnt where the bundle uses badge: a payload with badge "2" and
                // extjson {"badge_cnt":7} ends with 7.
                badgeCount    = jobj.optInt("badge_cnt",    badgeCountD);
                wakeOn      = jobj.optBoolean("wake_on",  wakeOnD);
                largeIconRes  = largeIconResD;
                smallIconRes  = smallIconResD;
                smallIconColor  = smallIconColorD;
                style         = jobj.optString("style",     StyleType.TXT).trim();
                img           = jobj.optString("img",       ActionType.DEF).trim();
                // title and msg are set first so ticker, bigTitle and bigMsg can default to their
                // trimmed values, e.g. msg " hi " with no ticker key gives ticker "hi".
                title         = jobj.optString("title",     titleD).trim();
                msg           = jobj.optString("msg",       msgD).trim();
                ticker        = jobj.optString("ticker",    msg).trim();
                bigTitle      = jobj.optString("big_title", title).trim();
                bigMsg        = jobj.optString("big_msg",   msg).trim();
                sound         = jobj.optString("sound",     ActionType.SYS).trim();
                vibrate       = jobj.optString("vibrate",   ActionType.SYS).trim();
                vibratePatterns = jobj.optString("vibrate_patterns", "").trim();
                light         = jobj.optString("light",     ActionType.SYS).trim();
                uid           = jobj.optString("uid",       "").trim();
                ignoreIfEqual = jobj.optBoolean("ignore_if_equal", false);
                expiredDate   = jobj.optString("expired_date", "").trim();
                includeCountries = jobj.optString("include_countries", "").trim();
                excludeCountries = jobj.optString("exclude_countries", "").trim();

                meta = jobj.optString("meta", "").trim();

                // Unlike the fields above, touchEvt, touchEvtData and minimumAppVersion are taken
                // without trimming.
                touchEvt		= jobj.optString("touch_evt", 	ActionType.DEF);
                touchEvtData	= jobj.optString("touch_evt_data", "");

                minimumAppVersion = jobj.optString("minimum_appversion", "");

                resultExtJson = true;
            }
            catch (final JSONException e) { }
        }

        // Without valid extjson the badge, wake, style, title and text fields are reset, while the
        // other fields keep whatever values they held before.
        if (resultExtJson == false) {
            badgeCount   = badgeCountD;
            wakeOn       = wakeOnD;
            largeIconRes = largeIconResD;
            smallIconRes = smallIconResD;
            smallIconColor = smallIconColorD;
            style        = StyleType.TXT;
            title        = titleD;
            msg          = msgD;
            ticker       = msg;
            bigTitle     = title;
            bigMsg       = msg;
        }

        // Below API level 16 only the plain text style is kept, overriding bigtxt or bigpic from
        // extjson.
        if (Build.VERSION.SDK_INT < 16) {
            style = StyleType.TXT;
        }

        // True only when extjson was present and parsed as a JSON object.
        return resultExtJson;
    }

    /**
     * Most keys match the extjson names, but the icons and color use their own keys
     * (large_icon_resid, small_icon_resid, small_icon_color_value). The badge is written as an int
     * under badge_cnt rather than as the string under badge that parse reads.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("badge_cnt", badgeCount);
        bundle.putBoolean("wake_on", wakeOn);
        bundle.putInt("large_icon_resid", largeIconRes);
        bundle.putInt("small_icon_resid", smallIconRes);
        bundle.putInt("small_icon_color_value", smallIconColor);
        bundle.putString("style", style);
        bundle.putString("img", img);
        bundle.putString("ticker", ticker);
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        bundle.putString("big_title", bigTitle);
        bundle.putString("big_msg", bigMsg);
        bundle.putString("sound", sound);
        bundle.putString("vibrate", vibrate);
        bundle.putString("vibrate_patterns", vibratePatterns);
        bundle.putString("light", light);
        bundle.putString("uid", uid);
        bundle.putBoolean("ignore_if_equal", ignoreIfEqual);
        bundle.putString("expired_date", expiredDate);
        bundle.putString("include_countries", includeCountries);
        bundle.putString("exclude_countries", excludeCountries);
        bundle.putString("meta", meta);
        bundle.putString("touch_evt", touchEvt);
        bundle.putString("touch_evt_data", touchEvtData);
        bundle.putString("minimum_appversion", minimumAppVersion);
        return bundle;
    }
}
