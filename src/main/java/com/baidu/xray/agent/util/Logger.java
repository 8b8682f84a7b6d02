/*
 * Every public method, whatever its name, calls print with one of four levels. debug, d and log
 * share level 1. The error family, e, exception, logException, logError and fatal share level 4.
 * print drops messages below the public static logLevel, appends any throwable's stack trace, maps
 * the level to an android.util.Log priority, and uses TAG for a null tag. logLevel is written from
 * outside, so a change applies from the next call on.
 */
package com.baidu.xray.agent.util;

import android.util.Log;

/**
 * The agent's one logger. A message is written to android.util.Log when its level is at or above
 * logLevel (XraySDK.LOG_DEBUG 1 to LOG_ERROR 4; LOG_CLOSE 5 writes nothing).
 */
public class Logger {
    public static final String TAG = "XRAY";
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int ERROR = 4;

    /**
     * Defaults to WARN, so debug and info output is dropped until logLevel is lowered. Any value
     * above 4 drops every message.
     */
    public static int logLevel = WARN;

    private static void print(int level, String tag, String msg, Throwable t) {
        // Example: with logLevel 3, a DEBUG (1) or INFO (2) call returns here, while WARN (3) and
        // ERROR (4) are written.
        if (level < logLevel) {
            return;
        }
        // String.valueOf turns a null msg into the text "null" instead of failing.
        String text = String.valueOf(msg);
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        // Levels 1 to 3 map to DEBUG, INFO and WARN. Anything else becomes Log.ERROR.
        Log.println(level == DEBUG ? Log.DEBUG : level == INFO ? Log.INFO : level == WARN ? Log.WARN : Log.ERROR,
                tag == null ? TAG : tag, text);
    }

    public static void debug(String msg) {
        print(DEBUG, TAG, msg, null);
    }

    public static void debug(String tag, String msg) {
        print(DEBUG, tag, msg, null);
    }

    public static void d(String msg) {
        print(DEBUG, TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        print(DEBUG, tag, msg, null);
    }

    public static void log(String msg) {
        print(DEBUG, TAG, msg, null);
    }

    public static void info(String msg) {
        print(INFO, TAG, msg, null);
    }

    public static void i(String tag, String msg) {
        print(INFO, tag, msg, null);
    }

    public static void warn(String msg) {
        print(WARN, TAG, msg, null);
    }

    public static void w(String tag, String msg) {
        print(WARN, tag, msg, null);
    }

    public static void error(String msg) {
        print(ERROR, TAG, msg, null);
    }

    public static void error(String tag, String msg) {
        print(ERROR, tag, msg, null);
    }

    public static void error(String msg, Throwable t) {
        print(ERROR, TAG, msg, t);
    }

    public static void error(String tag, String msg, Throwable t) {
        print(ERROR, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        print(ERROR, tag, msg, null);
    }

    public static void e(String msg, Throwable t) {
        print(ERROR, TAG, msg, t);
    }

    public static void exception(String msg, Throwable t) {
        print(ERROR, TAG, msg, t);
    }

    public static void logException(String msg, Throwable t) {
        print(ERROR, TAG, msg, t);
    }

    public static void logError(String msg, Throwable t) {
        print(ERROR, TAG, msg, t);
    }

    public static void fatal(String msg) {
        print(ERROR, TAG, msg, null);
    }
}
