/*
 * Holds one scheduled local notification and converts it to and from a JSONObject, the form in
 * which SSLocalPush stores it and carries it in alarm intents. The keys are reqcode, firetime,
 * msg, data, picturepath, silentmode and msgid. The fire time is written as a 14-digit
 * year-to-second string through one shared GMT formatter. Two static helpers build picture URI
 * strings for files and bundled assets.
 */
package kr.co.sysavan.sspush;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.LogUtil2;

import org.json.JSONObject;

public class LocalPushItem {
    /**
     * This is used as the preference key and as the PendingIntent request code, so two items with
     * the same code replace each other.
     */
    public int requestCode = 0;
    public Calendar fireTime = null;
    public String message = "", data = "", picturePath = "";
    public int messageId;

    public boolean silentMode = false;

    public LocalPushItem(int _reqCode, Calendar _fireTime, String _msg, String _data, String _pushImgUriStr, boolean silentMode) {
        this(_reqCode, _fireTime, _msg, _data, silentMode);
        picturePath = _pushImgUriStr;
    }

    public LocalPushItem(int _reqCode, Calendar _fireTime, String _msg, String _data, boolean _silentMode) {
        // The formatter is static and shared, so each constructor switches it to GMT before any
        // parse or format; toJson depends on an instance having been constructed first.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        requestCode = _reqCode;
        fireTime = _fireTime;
        message = _msg;
        data = _data;
        silentMode = _silentMode;
        messageId = 0;
    }

    public static String fileToUri(File f) {
        return f.toURI().toString();
    }

    public static String assetUri(String assetsPath) {
        String res = "file:///android_asset/";
        res += assetsPath.startsWith("/") ? assetsPath.substring(1) : assetsPath;
        return res;
    }

    public final static String LOG_TAG = "SSLocalPushItem";

    public final static String DATE_FORMAT_PATTERN = "yyyyMMddHHmmss";
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    public LocalPushItem(JSONObject obj) {
        try {
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));

            requestCode = obj.getInt("reqcode");
            fireTime = Calendar.getInstance();
            // getInt and parse throw on a missing or malformed value, and the catch only logs it.
            // The fields after the failing one keep their initial values, and if only firetime
            // fails, fireTime stays at the current time.
            fireTime.setTime(DATE_FORMAT.parse(obj.getString("firetime")));
            message = obj.optString("msg", "");
            data = obj.optString("data", "");
            picturePath = obj.optString("picturepath", "");
            silentMode = obj.optBoolean("silentmode", false);
            messageId = obj.optInt("msgid", 0);
        } catch (Exception ex) {
            LogUtil2.logErrorWithThrowable(LOG_TAG, "", ex);
        }
    }

    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            res.put("reqcode", requestCode);
            res.put("firetime", DATE_FORMAT.format(fireTime.getTime()));
            res.put("msg", message);
            res.put("data", data);
            res.put("picturepath", picturePath);
            res.put("silentmode", silentMode);
            res.put("msgid", messageId);
        } catch (Exception ex) {
        }
        return res;
    }
}
