package com.baidu.xray.agent.collector;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.trace.AppSession;

import java.util.List;

/**
 * Closes the current app session on each appLife call: its start and end time and the touch
 * breadcrumbs recorded during it go out as one "bh" record, and the next session starts now.
 */
public class AppLifecycleTracker {
    private static long sessionStart = 0;

    /**
     * Synchronized so two calls cannot close the same session or split its breadcrumbs.
     */
    public static synchronized void onAppLife() {
        long now = System.currentTimeMillis();
        AppSession session = new AppSession();
        // The first session begins at the agent's start time.
        session.setAppStartTime(sessionStart == 0 ? XraySDK.getAgentConfig().getStartTime() : sessionStart);
        session.setAppEndTime(now);
        for (List behavior : TouchEventRecorder.takeBehaviors()) {
            session.addBehavior(behavior);
        }
        sessionStart = now;
        ApmDataCache.insertCache(session, "bh");
    }
}
