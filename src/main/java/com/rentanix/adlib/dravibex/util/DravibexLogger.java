/*
 * Builds log lines of the form "Class::method::line::message" for the code that called a log
 * method. It does the work only when LogUtil's debug or log flag is on. Caller details come from a
 * fixed stack frame index, so the depth of the call chain from logX through buildLogPrefix to
 * getCaller* matters. Each lookup falls back to a placeholder string when the stack cannot be
 * read.
 */
package com.rentanix.adlib.dravibex.util;

import com.rentanix.adlib.util.LogUtil;

public final class DravibexLogger {
    public static String tag = "DravibexAgent";

    /**
     * Frame 5 is picked by the fixed call depth, so adding or removing a wrapper layer changes
     * which frame is read. The package is stripped after the last '.', so "a.b.Foo" becomes "Foo".
     */
    private static final String getCallerClassName() {
        String className = "EXCEPTION_CLASSNAME";
        try {
            className = Thread.currentThread().getStackTrace()[5].getClassName();
            className = className.substring(className.lastIndexOf(".") + 1, className.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return className;
    }

    private static final String getCallerLineNumber() {
        // A stack shorter than six frames throws inside the try and leaves this placeholder.
        String lineNumber = "EXCEPTION_LINE";
        try {
            lineNumber = String.valueOf(Thread.currentThread().getStackTrace()[5].getLineNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lineNumber;
    }

    private static final String getCallerMethodName() {
        String methodName = "EXCEPTION_METHODNAME";
        try {
            methodName = Thread.currentThread().getStackTrace()[5].getMethodName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return methodName;
    }

    /**
     * Each getter reads the stack separately, but all three run at the same call depth, so they
     * read the same frame.
     */
    private static final String buildLogPrefix() {
        StringBuilder builder = new StringBuilder();
        builder.append(getCallerClassName());
        builder.append("::");
        builder.append(getCallerMethodName());
        builder.append("::");
        builder.append(getCallerLineNumber());
        return builder.toString();
    }

    /**
     * The flag check comes first, so the stack walks in buildLogPrefix happen only when logging is
     * enabled.
     */
    public static final void logVerbose(String message) {
        if (LogUtil.getInstance().debugEnabled || LogUtil.getInstance().logEnabled) {
            StringBuilder builder = new StringBuilder();
            builder.append(buildLogPrefix());
            builder.append("::");
            builder.append(message);
        }
    }

    public static final void logDebug(String message) {
        if (LogUtil.getInstance().debugEnabled || LogUtil.getInstance().logEnabled) {
            StringBuilder builder = new StringBuilder();
            builder.append(buildLogPrefix());
            builder.append("::");
            builder.append(message);
        }
    }

    public static final void logError(String message) {
        if (LogUtil.getInstance().debugEnabled || LogUtil.getInstance().logEnabled) {
            StringBuilder builder = new StringBuilder();
            builder.append(buildLogPrefix());
            builder.append("::");
            builder.append(message);
        }
    }

    public static final void logWarning(String message) {
        if (LogUtil.getInstance().debugEnabled || LogUtil.getInstance().logEnabled) {
            StringBuilder builder = new StringBuilder();
            builder.append(buildLogPrefix());
            builder.append("::");
            builder.append(message);
        }
    }

    public static final void logInfo(String message) {
        if (LogUtil.getInstance().debugEnabled || LogUtil.getInstance().logEnabled) {
            StringBuilder builder = new StringBuilder();
            builder.append(buildLogPrefix());
            builder.append("::");
            builder.append(message);
        }
    }
}
