package com.baidu.xray.agent.config.lifecycle;

/**
 * Whether the app is in the background, kept by ActivityCollector from its count of started
 * activities. Until an activity has been seen the app counts as in the foreground.
 */
public class AppState {
    /**
     * The field is volatile so a write from one thread is seen by readers on other threads without
     * locking.
     */
    private static volatile boolean inBackground = false;

    public static boolean isInBackground() {
        return inBackground;
    }

    public static void setInBackground(boolean background) {
        inBackground = background;
    }
}
