package com.baidu.xray.agent.monitor.startup;

import android.app.Application;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.util.Logger;

/**
 * Logs how long the agent's own start took, and how long after the app's start (attachBaseContext,
 * when the rewriter records it) the agent came up. The cold-start display time itself is the
 * trace instrument's "activityDisplayTime" record.
 */
public class StartupRecorder {
    private final long sdkStartCost;
    private final long sinceAppStart;

    public StartupRecorder(Application application) {
        long now = System.currentTimeMillis();
        sdkStartCost = now - AgentConfig.sdkStartTime;
        // appStartTime 0 means it was never recorded; -1 is logged then instead of a time since
        // the epoch.
        sinceAppStart = AgentConfig.appStartTime == 0 ? -1 : now - AgentConfig.appStartTime;
        Logger.debug("Startup of " + application.getPackageName() + ": agent start cost " + sdkStartCost
                + " ms, since app start " + sinceAppStart + " ms");
    }
}
