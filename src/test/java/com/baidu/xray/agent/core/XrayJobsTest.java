/*
 * Each test starts from Xray.reset and ends with Xray.stop. In between it starts the agent with a
 * JSON config that the test server returns on the config pull. It then checks the result where the
 * agent keeps it: statics, the config object, SharedPreferences, the EventStore tables or the
 * requests the server received. Upload callbacks push strings onto a BlockingQueue that tests poll
 * with a timeout. server.await waits for a count of requests on one path. Table rows are polled
 * after an upload, because they are cleared only after the callback runs.
 */
package com.baidu.xray.agent.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.UploadFileCallback;
import com.baidu.xray.agent.UploadLogCallback;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.collector.AppInfo;
import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.harvest.DataUploader;
import com.baidu.xray.agent.trace.ControlEvent;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.PrefsUtil;
import com.baidu.xray.server.UploadServer;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One test per job of the agent core, from XraySDK as an app (and the rewriter) calls it, against
 * the upload-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class XrayJobsTest {
    /**
     * The config served to the tests that record or upload logs.
     */
    private static final String LOGGING = "{\"debug\":1,\"log\":1,\"anrPeriod\":24}";

    @Before
    public void setUp() throws Exception {
        Xray.reset();
    }

    @After
    public void tearDown() throws Exception {
        Xray.stop();
    }

    @Test
    public void startPullsConfigAndStartsHarvest() throws Exception {
        Xray.start("{}");
        // Exactly one config request, whose form body begins with the app key followed by the
        // version key.
        List<String> pulls = Xray.server.await(UploadServer.CONFIG, 1, 5000);
        assertEquals(1, pulls.size());
        assertTrue(pulls.get(0), pulls.get(0).startsWith("appKey=test-token&appVN="));
        assertTrue(DataUploader.getInstance().isRunning());
        assertEquals("test-token", AgentConstants.appKey);
        assertEquals(Xray.app().getPackageName(), AppInfo.getPackageName());
        // Launching an activity shows the lifecycle hook is in place: the current page becomes the
        // activity's class name.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Activity.class.getName(), AgentConstants.currentPage);
    }

    @Test
    public void settersStoreWhereReadersRead() {
        // Each setter is called with a value and then with an empty one. The asserts below show
        // the empty string leaves the earlier value in place.
        XraySDK.setAppVersionName("2.5");
        XraySDK.setAppVersionName("");
        XraySDK.setChannel("store");
        XraySDK.setChannel("");
        XraySDK.setUserId("u1");
        XraySDK.setUserId("");
        XraySDK.setUserName("Ann");
        XraySDK.setLogCustomKey("ck");
        XraySDK.setSampling(5);
        // Sampling 0 likewise leaves the earlier 5 in place.
        XraySDK.setSampling(0);
        // 5000 is not stored, and the line count stays at 1000.
        XraySDK.setLogcatLineCount(5000);
        XraySDK.setEnableLog(false);
        assertEquals("2.5", AppInfo.getVersionName());
        assertEquals("store", AppInfo.getChannel());
        assertEquals("u1", XraySDK.getAgentConfig().getUserId());
        assertEquals("Ann", XraySDK.getAgentConfig().getUserName());
        assertEquals("ck", AgentConfig.logCustomKey);
        assertEquals(5, AgentConfig.sampling);
        assertEquals(1000, XraySDK.getAgentConfig().getCrabConfig().getLogcatLineCount());
        // setEnableLog(false) sets logLevel to LOG_CLOSE, and setEnableLog(true) sets it to
        // LOG_DEBUG.
        assertEquals(XraySDK.LOG_CLOSE, Logger.logLevel);
        XraySDK.setEnableLog(true);
        assertEquals(XraySDK.LOG_DEBUG, Logger.logLevel);
        // logLevel is static and outlives this test, so it is put back to WARN, the Logger
        // default.
        Logger.logLevel = XraySDK.LOG_WARN;
    }

    @Test
    public void customLogReachesLogsTable() throws Exception {
        Xray.start(LOGGING);
        XraySDK.insertCustomLog("first");
        // The empty log is dropped, so the single row holds only one line.
        XraySDK.insertCustomLog("");
        Xray.drain();
        // drain moves the records into the log cache, and flush writes that cache to the table
        // before it is read.
        AgentController.getInstance().getLogCache().flush();
        List<String> rows = Xray.rows(1);
        assertEquals(1, rows.size());
        // A logs row holds a JSON array of log lines.
        JSONArray lines = new JSONArray(rows.get(0));
        assertEquals(1, lines.length());
        assertTrue(lines.getString(0), lines.getString(0).contains("event=first"));
    }

    @Test
    public void logUploadReportsSuccessAndFailure() throws Exception {
        Xray.start(LOGGING);
        XraySDK.insertCustomLog("日志 one");
        Xray.drain();
        BlockingQueue<String> results = new ArrayBlockingQueue<String>(4);
        // The server answers code 1, which the agent reports as the failure "upload fail".
        Xray.server.replyWith("{\"code\":1}");
        XraySDK.startUploadLog(" my-logs ", callback(results), "task-1");
        assertEquals("onFailed upload fail", results.poll(20, TimeUnit.SECONDS));
        // After the refusal the logs row is still in the table.
        assertEquals(1, Xray.rows(1).size());

        Xray.server.replyWith("{\"code\":0}");
        XraySDK.startUploadLog("my-logs", callback(results), "task-2");
        assertEquals("onSuccess", results.poll(20, TimeUnit.SECONDS));
        // the table is cleared right after the callback
        for (int i = 0; i < 50 && Xray.rows(1).size() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, Xray.rows(1).size());
        // the refused upload was tried 3 times
        List<String> received = Xray.server.await(UploadServer.LOG, 4, 5000);
        assertEquals(4, received.size());
        // The fourth request is task-2's successful upload, after the three refused attempts.
        JSONObject body = new JSONObject(received.get(3));
        assertEquals("test-token", body.getString("appKey"));
        assertEquals("my-logs", body.getString("fileName"));
        assertEquals("task-2", body.getString("type"));
        // log is a JSON string holding the array of lines, and the non-ASCII text arrives intact.
        assertTrue(body.getString("log"), new JSONArray(body.getString("log")).getString(0).contains("日志 one"));
    }

    @Test
    public void fileUploadSendsFileAndReportsMissingOne() throws Exception {
        Xray.start(LOGGING);
        File file = new File(Xray.app().getFilesDir(), "report.txt");
        FileWriter w = new FileWriter(file);
        w.write("report body");
        w.close();
        BlockingQueue<String> results = new ArrayBlockingQueue<String>(4);
        XraySDK.startUploadFile("files", file.getAbsolutePath(), fileCallback(results), "info-1");
        assertEquals("onSuccess", results.poll(20, TimeUnit.SECONDS));
        JSONObject body = new JSONObject(Xray.server.await(UploadServer.LOG, 1, 5000).get(0));
        assertEquals("info-1", body.getString("information"));
        // content is the file's bytes in Base64. Flag 0 is Base64.DEFAULT.
        assertEquals("report body", new String(android.util.Base64.decode(body.getString("content"), 0), "UTF-8"));

        XraySDK.startUploadFile("files", file.getAbsolutePath() + ".missing", fileCallback(results), "info-2");
        String missing = results.poll(20, TimeUnit.SECONDS);
        assertTrue(missing, missing.startsWith("onFailed"));
        // Waiting 500 ms still finds only one request, so a missing file is reported without
        // anything being sent.
        assertEquals(1, Xray.server.await(UploadServer.LOG, 2, 500).size());
    }

    @Test
    public void recordsAreUploadedPeriodically() throws Exception {
        // A short interval, set before start, so the periodic upload falls within the 10-second
        // wait below.
        XraySDK.getAgentConfig().setInterval(1);
        Xray.start("{\"debug\":1,\"ir\":1}");
        // Inserted under type "ir", which this config turns on.
        ApmDataCache.insertCache(event("tap", 120), "ir");
        List<String> data = Xray.server.await(UploadServer.DATA, 1, 10000);
        assertEquals(1, data.size());
        JSONArray body = new JSONArray(data.get(0));
        // The body is a two-element array: a header array whose second entry is the app key, then
        // an array of records.
        assertEquals("test-token", body.getJSONArray(0).getString(1));
        JSONObject record = body.getJSONArray(1).getJSONObject(0);
        // Index 4 of a record's ir array carries the event type, and index 7 of its ev array
        // carries the cuid.
        assertEquals("tap", record.getJSONArray("ir").getString(4));
        assertEquals("test-cuid", record.getJSONArray("ev").getString(7));
        for (int i = 0; i < 50 && Xray.rows(0).size() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("sent rows are deleted", 0, Xray.rows(0).size());
    }

    @Test
    public void configPullAppliesSwitchesAndBattery() throws Exception {
        Xray.start("{\"debug\":1,\"network\":1,\"ir\":0,\"sq\":1,\"minSqCount\":3,\"anrPeriod\":12,"
                + "\"urlBlacklist\":[\"a.test\"],\"allowLogRetrieval\":1,\"qapm_battery\":1}");
        assertTrue(XraySDK.getAgentConfig().isDebugMode());
        assertTrue(XraySDK.getAgentConfig().isNetworkEnabled());
        assertFalse(XraySDK.getAgentConfig().isIrEnabled());
        assertTrue(XraySDK.getAgentConfig().isSqEnabled());
        assertEquals(3, XraySDK.getAgentConfig().getMinSqCount());
        assertEquals(12, XraySDK.getAgentConfig().getAnrPeriod());
        assertTrue(XraySDK.getAgentConfig().isLogRecordEnabled());
        assertTrue(XraySDK.getAgentConfig().getUrlBlacklist().contains("a.test"));
        assertTrue(AgentConfig.allowLogRetrieval);
        // qapm_battery is stored in the qapm_info preferences rather than on the config object.
        assertEquals(1, PrefsUtil.getPreferences(Xray.app(), "qapm_info").getInt("qapm_battery", 0));
    }

    /**
     * Builds a ControlEvent with every setter called. Its type shows up at index 4 of the uploaded
     * ir array.
     */
    static ControlEvent event(String type, long duration) {
        ControlEvent e = new ControlEvent();
        e.setSessionId("s");
        e.setEventTime(System.currentTimeMillis());
        e.setPage("MainActivity");
        e.setDuration(duration);
        e.setEventType(type);
        e.setControlId("button");
        e.setExtra("");
        e.setDescription("");
        return e;
    }

    /**
     * Turns each callback into a string on the queue, with the failure reason appended, so a test
     * can poll for the outcome with a timeout.
     */
    static UploadLogCallback callback(final BlockingQueue<String> results) {
        return new UploadLogCallback() {
            public void onSuccess() {
                results.add("onSuccess");
            }

            public void onFailed(String reason) {
                results.add("onFailed " + reason);
            }
        };
    }

    /**
     * Does the same for file uploads, with onFailed's reason appended after "onFailed ".
     */
    static UploadFileCallback fileCallback(final BlockingQueue<String> results) {
        return new UploadFileCallback() {
            public void onSuccess() {
                results.add("onSuccess");
            }

            public void onFailed(String reason) {
                results.add("onFailed " + reason);
            }
        };
    }
}
