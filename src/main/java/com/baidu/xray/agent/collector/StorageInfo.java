package com.baidu.xray.agent.collector;

import java.io.File;

/**
 * Free and total bytes of the app's internal data directory.
 */
public class StorageInfo {

    private static File dataDir() {
        // Both figures are in bytes and describe the volume holding getFilesDir(). Each is 0 when
        // that path cannot be read.
        return AppInfo.context.getFilesDir();
    }

    public static long getFreeSpace() {
        return dataDir().getFreeSpace();
    }

    public static long getTotalSpace() {
        return dataDir().getTotalSpace();
    }
}
