package com.baidu.xray.agent.collector;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.xray.agent.util.PrefsUtil;

/**
 * Whether this is the app's first run with the agent: user type 1 on the first start, 0 after.
 */
public class ClientInfo {
    private static int userType = 0;

    public static void init(Context context) {
        SharedPreferences sp = PrefsUtil.getPreferences(context, "xray_client");
        if (sp.getBoolean("started", false)) {
            userType = 0;
        } else {
            userType = 1;
            // apply writes in the background, but the stored value reads true at once, so a later
            // init gives 0.
            sp.edit().putBoolean("started", true).apply();
        }
    }

    public static int getUserType() {
        return userType;
    }
}
