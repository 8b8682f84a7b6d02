/*
 * Drives crash, exception and native reports through XraySDK and checks them on disk with
 * Crab.reports and at the UploadServer with Crab.uploaded. Tests begun with Crab.reset(true) have
 * an uploader. Stored reports go out at a later start, or at once with setUploadImmediately, or on
 * uploadException unless held for Wi-Fi. Day and same-crash limits decide which crashes are
 * stored, and a default uncaught handler installed before start is still called.
 */
package com.baidu.xray.agent.crab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.util.PrefsUtil;
import com.baidu.xray.server.UploadServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Crash and exception reports from XraySDK, against the upload-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * JUnit builds a new instance per test, so this is the handler in place when the test began.
     * tearDown puts it back so a test's handler does not leak into later tests.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(original);
        Crab.stop();
    }

    @Test
    public void uncaughtCrashIsStoredChainedAndSentAtNextStart() throws Exception {
        Crab.reset(true);
        final List<Throwable> chained = new ArrayList<Throwable>();
        // It is installed before start, so the agent's handler is expected to pass it the very
        // same exception object.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                chained.add(e);
            }
        });
        Crab.start(XraySDK.withApplicationToken("test-token").closeAnrHandler());
        XraySDK.setUserId("u-42");
        XraySDK.setChannel("store");
        XraySDK.setUsersCustomKV("plan", "gold");
        // Records a page visit, so the crash report's "pages" list names android.app.Activity.
        XraySDK.urlRecordEvent(null, new Activity());
        final RuntimeException crash = new RuntimeException("uncaught boom");
        // The uncaught handlers run on the dying thread before it ends, so join returns only after
        // the report is stored and chained.
        Thread t = new Thread(new Runnable() {
            public void run() {
                throw crash;
            }
        }, "worker");
        t.start();
        t.join();

        assertEquals(1, chained.size());
        assertSame(crash, chained.get(0));
        List<JSONObject> stored = Crab.reports("crash");
        assertEquals(1, stored.size());
        JSONObject report = stored.get(0);
        assertEquals("worker", report.getString("thread"));
        assertTrue(report.getString("stack").contains("uncaught boom"));
        assertEquals("u-42", report.getString("userId"));
        assertEquals("test-cuid", report.getString("cuid"));
        assertEquals("store", report.getString("channel"));
        assertEquals("gold", report.getJSONObject("customKV").getString("plan"));
        assertTrue(report.getJSONArray("pages").toString().contains("android.app.Activity"));
        // await with a count and wait of 0 reads what has arrived so far: nothing is sent at crash
        // time.
        assertEquals(0, Crab.server.await(UploadServer.LOG, 0, 0).size());

        // A second start is expected to upload the stored report and then delete its file. The
        // matching "time" field ties the sent report to the stored one.
        Crab.start(XraySDK.withApplicationToken("test-token"));
        List<String> received = Crab.server.await(UploadServer.LOG, 1, 5000);
        assertEquals(1, received.size());
        JSONObject sent = Crab.uploaded(received.get(0));
        assertEquals("crash", sent.getString("information"));
        assertEquals(report.getLong("time"), sent.getLong("time"));
        // The file can be removed after the upload arrives, so removal is polled for up to 50 × 20
        // ms = 1 s.
        for (int i = 0; i < 50 && !Crab.reports("crash").isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(0, Crab.reports("crash").size());
    }

    @Test
    public void uncaughtCrashIsSentBeforeChainingWhenImmediate() throws Exception {
        Crab.reset(true);
        final List<Integer> receivedWhenChained = new ArrayList<Integer>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // The count is read inside the chained handler, so 1 shows the upload finished
                    // before the agent chained. await's InterruptedException is wrapped because
                    // this method cannot throw it.
                    receivedWhenChained.add(Crab.server.await(UploadServer.LOG, 0, 0).size());
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        Crab.start(XraySDK.withApplicationToken("test-token").closeAnrHandler().setUploadImmediately(true));
        Thread t = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("immediate boom");
            }
        });
        t.start();
        t.join();
        assertEquals(1, receivedWhenChained.size());
        assertEquals(1, receivedWhenChained.get(0).intValue());
        JSONObject sent = Crab.uploaded(Crab.server.await(UploadServer.LOG, 1, 0).get(0));
        assertTrue(sent.getString("stack").contains("immediate boom"));
    }

    @Test
    public void uploadExceptionReachesServerUnlessWifiOnlyOffWifi() throws Exception {
        Crab.reset(true);
        Crab.start(XraySDK.withApplicationToken("test-token").closeAnrHandler());
        // With Wi-Fi only on, this exception is kept as a stored "exception" report.
        XraySDK.setUploadCrashOnlyWifi(true);
        XraySDK.uploadException(new IllegalArgumentException("kept for wifi"));
        assertEquals(1, Crab.reports("exception").size());

        XraySDK.setUploadCrashOnlyWifi(false);
        XraySDK.uploadException(new IllegalArgumentException("caught boom"));
        List<String> received = Crab.server.await(UploadServer.LOG, 1, 5000);
        assertEquals(1, received.size());
        JSONObject sent = Crab.uploaded(received.get(0));
        assertEquals("exception", sent.getString("information"));
        assertEquals(IllegalArgumentException.class.getName(), sent.getString("errorType"));
        assertEquals("caught boom", sent.getString("errorMsg"));
        // After 200 ms there is still one upload, so the report held for Wi-Fi was not sent with
        // the second.
        Thread.sleep(200);
        assertEquals(1, Crab.server.await(UploadServer.LOG, 0, 0).size());
    }

    @Test
    public void dayAndSameCrashLimitsTellExceedListener() throws Exception {
        Crab.reset(false);
        final List<Integer> exceeded = new ArrayList<Integer>();
        Crab.start(XraySDK.withApplicationToken("test-token").closeAnrHandler()
                .setOnCrashExceedListener(2, new OnCrashExceedListener() {
                    public void onCrashExceed(int crashCount) {
                        exceeded.add(crashCount);
                    }
                }));
        XraySDK.setUploadLimitOfCrashInOneday(4);
        // The listener count is 2, the day limit 4 and the same-crash limit 2. "same" is stored
        // twice, and its third copy passes the same-crash limit. "other" is stored as the fourth
        // crash of the day, and "third" is the fifth, past the day limit. The listener hears 3, 4
        // and 5, so rejected crashes still count.
        XraySDK.setUploadLimitOfSameCrashInOneday(2);
        Throwable same = new RuntimeException("same");
        XraySDK.uploadCrash(same);
        XraySDK.uploadCrash(same);
        XraySDK.uploadCrash(same);
        XraySDK.uploadCrash(new RuntimeException("other"));
        XraySDK.uploadCrash(new IllegalStateException("third"));
        List<String> messages = new ArrayList<String>();
        for (JSONObject report : Crab.reports("crash")) {
            messages.add(report.getString("errorMsg"));
        }
        java.util.Collections.sort(messages);
        assertEquals("[other, same, same]", messages.toString());
        assertEquals("[3, 4, 5]", exceeded.toString());

        // The next day counts from 0 again.
        PrefsUtil.getPreferences(Crab.app(), "xray_crab").edit().putString("date", "20000101").commit();
        XraySDK.uploadCrash(new IllegalStateException("third"));
        assertEquals(4, Crab.reports("crash").size());
    }

    @Test
    public void openNativeCrashHandlerSendsStoredNativeCrashFiles() throws Exception {
        Crab.reset(true);
        Crab.start(XraySDK.withApplicationToken("test-token").closeAnrHandler());
        File dir = new File(XraySDK.FILE_PATH, CrashReporter.CRAB_DIR);
        dir.mkdirs();
        // A native report written by hand into the crab directory, with the "native_" prefix.
        FileOutputStream out = new FileOutputStream(new File(dir, "native_1_1.json"));
        out.write("{\"type\":\"native\",\"signal\":11}".getBytes("UTF-8"));
        out.close();
        // Expected to upload the file's JSON with "native" as its information and the signal field
        // unchanged.
        XraySDK.openNativeCrashHandlerWithSysCatched();
        JSONObject sent = Crab.uploaded(Crab.server.await(UploadServer.LOG, 1, 5000).get(0));
        assertEquals("native", sent.getString("information"));
        assertEquals(11, sent.getInt("signal"));
    }
}
