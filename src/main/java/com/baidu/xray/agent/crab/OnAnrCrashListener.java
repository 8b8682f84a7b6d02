package com.baidu.xray.agent.crab;

/**
 * Told when an ANR is recorded, with the main thread's stack at that moment.
 */
public interface OnAnrCrashListener {
    /**
     * Called on the ANR watch thread while the main thread is still stuck.
     */
    void onAnrCrash(String mainThreadStack);
}
