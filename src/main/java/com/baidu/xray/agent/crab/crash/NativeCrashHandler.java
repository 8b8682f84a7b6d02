package com.baidu.xray.agent.crab.crash;

import android.content.Context;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.crab.CrabConfig;
import com.baidu.xray.agent.util.Logger;

/**
 * STAND-IN for the native (NDK) crash handler. Its native library is not in the tree and cannot
 * be had, so no native crash is ever captured: this class keeps the settings the native side
 * would get (logcat line count, sys-catched mode), and start() only says that native capture is
 * unavailable. XraySDK.NDK_VERSION stays "-1". Native crash files that are already stored are
 * still sent by CrashReporter.initNativeCrash.
 */
public class NativeCrashHandler {
    private static NativeCrashHandler instance;
    private int logcatLineCount;
    private boolean sysCatched;

    private NativeCrashHandler(Context context) {
        // Taken from the config when created; setLogcatLineCount replaces it later.
        this.logcatLineCount = XraySDK.getAgentConfig().getCrabConfig().getLogcatLineCount();
    }

    public static synchronized NativeCrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new NativeCrashHandler(context);
        }
        return instance;
    }

    public static NativeCrashHandler peekInstance() {
        return instance;
    }

    public void start() {
        CrabConfig config = XraySDK.getAgentConfig().getCrabConfig();
        // Read again at each start, so the log shows the current sys-catched setting.
        sysCatched = config.isSysCatched();
        Logger.warn("Native crash capture is unavailable: no native library (NDK_VERSION " + XraySDK.NDK_VERSION
                + "); sysCatched=" + sysCatched + ", logcat lines=" + logcatLineCount);
    }

    public void setLogcatLineCount(int count) {
        this.logcatLineCount = count;
    }
}
