package com.baidu.xray.agent.crab.block;

/**
 * A main-looper dispatch longer than this many milliseconds is a block (XraySDK.setBlockThreshold,
 * at least 1000).
 */
public class BlockThreshold {
    /**
     * BlockCatchWatcher reads this again each round, so a change applies without a restart.
     */
    public static int threshold = 2000;
}
