/*
 * A singleton whose two public flags gate output; callers pass their own class, which becomes part
 * of the tag.
 */
package com.rentanix.adlib.util;

import android.util.Log;

/**
 * The ad library's log. Errors are always written; info needs logEnabled or debugEnabled, and
 * debug lines need debugEnabled. The tag is "ADLIBr/" and the caller's class name.
 */
public final class LogUtil {

    private static LogUtil instance = null;

    /**
     * Also turns on info lines.
     */
    public boolean debugEnabled = false;
    public boolean logEnabled = false;

    public static synchronized LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }

    private static String tag(Class<?> cls) {
        // Keeps only the name after the last dot: com.x.Foo gives "ADLIBr/Foo", and a nested class
        // keeps its $ part, as "Outer$Inner".
        return "ADLIBr/" + cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
    }

    public void debug(Class<?> cls, String msg) {
        if (debugEnabled) Log.d(tag(cls), msg);
    }

    public void info(Class<?> cls, String msg) {
        if (debugEnabled || logEnabled) Log.i(tag(cls), msg);
    }

    public void error(Class<?> cls, String msg) {
        Log.e(tag(cls), msg);
    }

    public void error(Class<?> cls, Throwable e) {
        // Only the throwable's toString is logged, without the stack trace.
        Log.e(tag(cls), String.valueOf(e));
    }

    /** Like error, with the stack trace. */
    public void exception(Class<?> cls, Throwable e) {
        Log.e(tag(cls), String.valueOf(e), e);
    }

    /** A warning with the stack trace, for failures the caller goes on after. */
    public void printException(Class<?> cls, Throwable e) {
        // Warning level, unlike exception, which logs at error level.
        Log.w(tag(cls), String.valueOf(e), e);
    }
}
