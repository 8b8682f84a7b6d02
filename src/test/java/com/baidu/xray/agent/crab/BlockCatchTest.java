/*
 * Posts tasks that hold the main looper for a set time and checks which dispatches are stored as
 * "block" reports through Crab. A dispatch over the threshold gives a report with cost, threshold
 * and stacks. One under it gives none, and none comes once block catching is disabled.
 */
package com.baidu.xray.agent.crab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.baidu.xray.agent.XraySDK;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Block catching. In INSTRUMENTATION_TEST looper mode the main looper runs Looper.loop() on its own
 * thread, which calls the message-logging Printer around each dispatch as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BlockCatchTest {

    /**
     * Crab.stop disables block catching when a monitor exists, so the next test starts without
     * one.
     */
    @After
    public void tearDown() throws Exception {
        Crab.stop();
    }

    /**
     * The task sleeps on the main looper's thread, so that dispatch lasts at least sleepMs. The
     * latch is released inside the task, before the dispatch ends, so a report can land just after
     * this returns.
     */
    private static void runOnMain(final long sleepMs) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Polls every 20 ms for up to 100 rounds, about 2 s, and returns what exists even if fewer
     * than count.
     */
    private static List<JSONObject> awaitBlocks(int count) throws Exception {
        List<JSONObject> blocks = Crab.reports("block");
        for (int i = 0; i < 100 && blocks.size() < count; i++) {
            Thread.sleep(20);
            blocks = Crab.reports("block");
        }
        return blocks;
    }

    @Test
    public void dispatchOverThresholdGivesBlockReportAndOneUnderDoesNot() throws Exception {
        Crab.reset(false);
        Crab.start(XraySDK.withApplicationToken("test-token").closeAnrHandler());
        XraySDK.setBlockThreshold(500);
        XraySDK.enableBlockCatch(5, true);

        runOnMain(100);
        // 100 ms stays under the limit and 1300 ms passes it. So one report is expected, recording
        // threshold 1000 although 500 was set.
        runOnMain(1300);
        List<JSONObject> blocks = awaitBlocks(1);
        assertEquals(1, blocks.size());
        JSONObject block = blocks.get(0);
        assertTrue(block.getLong("cost") >= 1300);
        assertEquals(1000, block.getInt("threshold"));
        assertTrue(block.getString("stack"), block.getString("stack").contains("BlockCatchTest"));
        assertTrue(block.getJSONArray("traceStacks").length() >= 1);

        XraySDK.disableBlockCatch();
        // 1100 ms passes the 1000 threshold, so a missing report shows the disable took effect.
        runOnMain(1100);
        Thread.sleep(100);
        assertEquals(1, Crab.reports("block").size());
    }
}
