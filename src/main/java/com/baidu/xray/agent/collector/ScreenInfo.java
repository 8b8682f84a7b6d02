package com.baidu.xray.agent.collector;

/**
 * Screen density in dots per inch.
 */
public class ScreenInfo {

    public static int getScreenInfo() {
        // The value is in dpi, for example 480 on an xxhdpi screen. AppInfo.context must be set
        // first.
        return AppInfo.context.getResources().getDisplayMetrics().densityDpi;
    }
}
