/*
 * Returns the user-visible Android release string, such as "10", from Build.
 */
package com.baidu.xray.agent.collector;

import android.os.Build;

public class SystemInfo {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
