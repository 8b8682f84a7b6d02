package com.baidu.xray.agent.collector;

import android.app.Activity;
import android.view.MotionEvent;

import com.baidu.xray.agent.XraySDK;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Page breadcrumbs: the activity of each touch, when it differs from the last one, with its time,
 * keeping the newest CrabConfig urlRecordLimit ones.
 */
public class UrlRecorder {
    private static final LinkedList<String> pages = new LinkedList<String>();
    private static String lastPage = null;

    public static void urlRecordEvent(MotionEvent ev, Activity activity) {
        // ev is not read; only the activity counts.
        if (activity == null) {
            return;
        }
        String page = activity.getClass().getName();
        int limit = XraySDK.getAgentConfig().getCrabConfig().getUrlRecordLimit();
        synchronized (pages) {
            // Repeated touches on the same activity add nothing. Going A, then B, then A again
            // records A a second time.
            if (page.equals(lastPage)) {
                return;
            }
            lastPage = page;
            // Each entry has the form "<millis> <activity class name>".
            pages.add(System.currentTimeMillis() + " " + page);
            while (pages.size() > limit) {
                pages.removeFirst();
            }
        }
    }

    /**
     * A copy of the page breadcrumbs, oldest first, each "time page".
     */
    public static List<String> getPages() {
        synchronized (pages) {
            return new ArrayList<String>(pages);
        }
    }
}
