package com.baidu.xray.agent.collector;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Memory figures. Totals, used and max are in MiB; available memory is in bytes.
 */
public class MemoryInfo {
    private static ActivityManager activityManager;

    public static void init(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static ActivityManager.MemoryInfo query() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Before init, the info is not filled, so totalMem and availMem stay 0.
        if (activityManager != null) {
            activityManager.getMemoryInfo(info);
        }
        return info;
    }

    /**
     * Device RAM in MiB.
     */
    public static long getTotalMemory() {
        // 1048576 is 1024 × 1024. For example, 4294967296 bytes gives 4096 MiB.
        return query().totalMem / 1048576L;
    }

    /**
     * Heap the app uses now, in MiB.
     */
    public static int getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // This is the heap already allocated minus its free part, so heap the runtime has not yet
        // grown into is not counted.
        return (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1048576L);
    }

    /**
     * Largest heap the app may use, in MiB.
     */
    public static int getMaxMemory() {
        return (int) (Runtime.getRuntime().maxMemory() / 1048576L);
    }

    /**
     * Memory the system has available, in bytes.
     */
    public static long getAvailableMemory() {
        return query().availMem;
    }
}
