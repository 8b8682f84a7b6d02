package com.baidu.pcdnlib.log;

import android.util.Log;

/**
 * Sends all library output under one fixed log tag.
 */
public final class Log2 {

    /**
     * The arguments are formatted with String.format before logging, so a mismatched format throws
     * here.
     */
    public static void info(String format, Object... args) {
        println(Log.INFO, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        println(Log.ERROR, String.format(format, args));
    }

    /**
     * This basically mirrors Android's Log.println.
     *
     * @param priority One of Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT
     * @param msg      Message you would like logged.
     */
    public static void println(int priority, String msg) {
        Log.println(priority, "saturn_pcdn", msg);
    }
}
