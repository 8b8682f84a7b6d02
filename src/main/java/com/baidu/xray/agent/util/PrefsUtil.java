/*
 * Returns the context's named SharedPreferences in MODE_PRIVATE, which only the calling app can
 * read or write.
 */
package com.baidu.xray.agent.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The agent's private SharedPreferences files.
 */
public class PrefsUtil {
    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
