package com.baidu.xray.agent.collector;

import com.baidu.xray.agent.util.UrlUtils;

/**
 * Number of running processes seen (restricted from Android 8.0, where callers send 0).
 */
public class RuntimeInfo {

    public static int getSessionCount() {
        // This reads AppInfo.context, which must be set before the call.
        return UrlUtils.getRunningProcesses(AppInfo.context).size();
    }
}
