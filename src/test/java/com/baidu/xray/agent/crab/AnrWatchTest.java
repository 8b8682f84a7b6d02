package com.baidu.xray.agent.crab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.crab.anr.AnrMonitor;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ANR watch thread against Robolectric's main looper, which runs only when the test idles it:
 * a test that does not idle it is a blocked main thread. AnrMonitor.timeout is 200 ms here.
 */
@RunWith(RobolectricTestRunner.class)
public class AnrWatchTest {
    /**
     * A blocking queue, since the listener is called on the watch thread while the test thread
     * waits in poll.
     */
    private final LinkedBlockingQueue<String> anrs = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        Crab.reset(false);
        XraySDK.setOnAnrCrashListener(new OnAnrCrashListener() {
            public void onAnrCrash(String mainThreadStack) {
                anrs.add(mainThreadStack);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        Crab.stop();
    }

    @Test
    public void blockedMainLooperGivesAnrReportWithinDayLimit() throws Exception {
        XraySDK.setUploadLimitOfAnrInOneday(1);
        Crab.start(XraySDK.withApplicationToken("test-token"));
        String stack = anrs.poll(3, TimeUnit.SECONDS);
        // The test thread is the blocked main thread, so its stack, caught inside this method,
        // names the method.
        assertTrue(stack, stack.contains("blockedMainLooperGivesAnrReportWithinDayLimit"));
        List<JSONObject> reports = Crab.reports("anr");
        assertEquals(1, reports.size());
        assertEquals(stack, reports.get(0).getString("stack"));

        // The main thread answers; a second ANR is told but passes the day limit of 1.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(anrs.poll(3, TimeUnit.SECONDS) != null);
        assertEquals(1, Crab.reports("anr").size());
    }

    @Test
    public void pausedWatchSeesNoAnrAndResumedWatchDoes() throws Exception {
        // A longer timeout while start() runs on the (not idled) main thread.
        AnrMonitor.timeout = 1000;
        Crab.start(XraySDK.withApplicationToken("test-token"));
        XraySDK.pauseAnrWatchThread();
        // Lowered only after the pause, so a watch still running would have reported during the
        // 1.5 s sleep, over seven timeouts.
        AnrMonitor.timeout = 200;
        Thread.sleep(1500);
        assertEquals(0, anrs.size());

        XraySDK.resumeAnrWatchThread();
        // Resuming alone is enough: the main looper was never idled, so the main thread still
        // counts as blocked.
        assertTrue(anrs.poll(3, TimeUnit.SECONDS) != null);
        assertEquals(1, Crab.reports("anr").size());
    }
}
