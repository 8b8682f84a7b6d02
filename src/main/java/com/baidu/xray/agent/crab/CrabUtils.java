package com.baidu.xray.agent.crab;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.collector.NetworkInfo;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.PrefsUtil;
import com.baidu.xray.agent.util.UrlUtils;

/**
 * Shared state of the crab package: the application context and the per-day record counters,
 * kept in the prefs file "xray_crab" under the day they count (yyyyMMdd). A new day starts every
 * counter again from 0.
 */
public class CrabUtils {
    public static final String COUNT_CRASH = "crash";
    public static final String COUNT_EXCEPTION = "exception";
    public static final String COUNT_ANR = "anr";
    public static final String COUNT_BLOCK = "block";
    private static final String PREFS_NAME = "xray_crab";
    private static final String KEY_DATE = "date";

    private static Context context;
    private static SharedPreferences prefs;

    /**
     * The counters read prefs, and prefs is set only here, so init must come before any counter
     * call.
     */
    public static void init(Application application) {
        context = application;
        prefs = PrefsUtil.getPreferences(application, PREFS_NAME);
        checkDate();
    }

    public static Context getContext() {
        return context;
    }

    public static CrabConfig getCrabConfig() {
        return XraySDK.getAgentConfig().getCrabConfig();
    }

    /**
     * Clears the counters of an earlier day.
     */
    private static void checkDate() {
        String today = UrlUtils.getTodayDate();
        // A file with no stored date also counts as an earlier day, so the first run starts with
        // no counters.
        if (!today.equals(prefs.getString(KEY_DATE, ""))) {
            // clear() removes every counter, the same-crash ones included, before today's date is
            // put back. commit writes it at once.
            prefs.edit().clear().putString(KEY_DATE, today).commit();
        }
    }

    /**
     * The counter methods are synchronized on the class, so the date check and the increment are
     * not interleaved between the crash, ANR and block threads.
     */
    public static synchronized int getTodayCount(String key) {
        checkDate();
        return prefs.getInt(key, 0);
    }

    /**
     * Counts one more for today and returns the new count. It is written at once (commit), as the
     * process may be about to die.
     */
    public static synchronized int addTodayCount(String key) {
        checkDate();
        int count = prefs.getInt(key, 0) + 1;
        prefs.edit().putInt(key, count).commit();
        return count;
    }

    /**
     * Block records today are still below the daily block limit (enableBlockCatch's value).
     */
    public static boolean shouldStartBlockMonitor() {
        int count = getTodayCount(COUNT_BLOCK);
        // This uses >=. With a limit of 10, the monitor stops after the 10th block, and
        // recordBlock still stores that 10th one, because 10 is not above 10.
        if (count >= getCrabConfig().getUploadLimitOfBlock()) {
            Logger.warn("Block records today reached the limit: " + count);
            return false;
        }
        return true;
    }

    /**
     * Stored records may be sent now: the device is connected, and on Wi-Fi when
     * setUploadCrashOnlyWifi(true) was called.
     */
    public static boolean shouldUploadRecord() {
        if (!NetworkInfo.isConnected()) {
            Logger.debug("No network, crash records stay stored.");
            return false;
        }
        // Any connected network other than Wi-Fi, "mobile" included, holds the records back.
        if (getCrabConfig().isUploadCrashOnlyWifi() && !"wifi".equals(NetworkInfo.getNetworkType())) {
            Logger.debug("Not on Wi-Fi, crash records stay stored.");
            return false;
        }
        return true;
    }
}
