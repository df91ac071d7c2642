/*
 * Thin wrappers over android.util.Log that emit only while the static enabled flag is true, so
 * callers such as FileUtils.hasStoragePermission can log unconditionally and stay silent by
 * default. Each method maps to one Log level, with or without a Throwable.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class LogUtil2 {

    /**
     * Global switch shared by all callers. It is off by default, so nothing is logged until some
     * code sets it to true.
     */
    public static boolean enabled = false;

    public LogUtil2() {
    }

    public static void logError(String tag, String msg) {
        if (enabled)
            Log.e(tag, msg);
    }

    public static void logErrorWithThrowable(String tag, String msg,
                                             Throwable tr) {
        if (enabled)
            Log.e(tag, msg, tr);
    }

    public static void logDebug(String tag, String msg) {
        if (enabled)
            Log.d(tag, msg);
    }

    public static void logDebugWithThrowable(String tag, String msg,
                                             Throwable tr) {
        if (enabled)
            Log.d(tag, msg, tr);
    }

    public static void logInfo(String tag, String msg) {
        if (enabled)
            Log.i(tag, msg);
    }

    public static void logInfoWithThrowable(String tag, String msg, Throwable tr) {
        if (enabled)
            Log.i(tag, msg, tr);
    }

    public static void logWarn(String tag, String msg) {
        if (enabled)
            Log.w(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        if (enabled)
            Log.v(tag, msg);
    }
}
