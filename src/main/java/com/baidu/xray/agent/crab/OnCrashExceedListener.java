package com.baidu.xray.agent.crab;

/**
 * Told when the crashes recorded today pass the count given with XraySDK.setOnCrashExceedListener.
 */
public interface OnCrashExceedListener {
    /**
     * crashCount is the number of crashes recorded today.
     */
    void onCrashExceed(int crashCount);
}
