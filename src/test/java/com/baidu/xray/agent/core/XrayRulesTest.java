/*
 * Checks the rules behind the agent's core jobs by driving the real classes and reading their
 * state back. ConfigPullThread.apply writes into the shared AgentConfig2, and
 * ApmDataCache.insertCache fills AgentController's data and log caches. Cache flushes into stored
 * rows, which the tests read back with Xray.rows. DataUploader.sendAllData posts to an
 * UploadServer whose replies the tests set and whose received bodies they read. Each test starts
 * from Xray.reset(), initialises the collectors on the Robolectric application, and ends with
 * Xray.stop().
 */
package com.baidu.xray.agent.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.AgentConfig2;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.collector.AppInfo;
import com.baidu.xray.agent.collector.MemoryInfo;
import com.baidu.xray.agent.collector.NetworkInfo;
import com.baidu.xray.agent.config.ConfigPullThread;
import com.baidu.xray.agent.events.EventStore;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.harvest.DataUploader;
import com.baidu.xray.agent.trace.ActionRecord;
import com.baidu.xray.agent.trace.EventRecord;
import com.baidu.xray.agent.util.Cache;
import com.baidu.xray.server.UploadServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the core jobs rest on: config parsing, the switches in insertCache, cache flushing,
 * and the data upload's handling of replies and stored rows through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class XrayRulesTest {

    @Before
    public void setUp() throws Exception {
        Xray.reset();
        AppInfo.init(Xray.app());
        MemoryInfo.init(Xray.app());
        NetworkInfo.init(Xray.app());
    }

    @After
    public void tearDown() throws Exception {
        Xray.stop();
    }

    @Test
    public void configKeysApplyOnlyWhenPresent() throws Exception {
        AgentConfig2 config = XraySDK.getAgentConfig();
        config.setVideoEnabled(1);
        // The first payload has no "video" key, so the video switch set just above must survive.
        // anrPeriod 100 is expected to leave the period at 72. The other keys are taken as given,
        // and log recording turns on.
        ConfigPullThread.apply(new JSONObject("{\"anrPeriod\":100,\"customKey\":\"k\",\"customValue\":\"v\","
                + "\"urlFilterPattern\":\"ads\",\"matchedUrlAllowed\":1,\"interval\":5}"), Xray.app());
        assertEquals(72, config.getAnrPeriod());
        assertTrue(config.isLogRecordEnabled());
        assertEquals("k", config.getCustomKey());
        assertEquals("v", config.getCustomValue());
        assertEquals("ads", config.getUrlFilterPattern());
        assertTrue(config.isMatchedUrlAllowed());
        assertEquals(5, config.getInterval());
        assertTrue(config.isVideoEnabled());
        assertFalse(config.isDebugMode());
        // The payload names neither debug mode nor log retrieval, so both stay off.
        assertFalse(AgentConfig.allowLogRetrieval);

        // A second payload of zeros. The test expects log recording to turn off and anrPeriod to
        // stay at 72. Video follows the explicit 0, and interval 0 leaves the earlier 5 in place.
        ConfigPullThread.apply(new JSONObject("{\"anrPeriod\":0,\"video\":0,\"interval\":0}"), Xray.app());
        assertFalse(config.isLogRecordEnabled());
        assertEquals(72, config.getAnrPeriod());
        assertFalse(config.isVideoEnabled());
        assertEquals(5, config.getInterval());
    }

    @Test
    public void insertCacheHonoursSwitches() throws Exception {
        AgentConfig2 config = XraySDK.getAgentConfig();
        config.setIrEnabled(1);
        // The ir switch is on but debug mode is off, so insertCache is expected to cache nothing;
        // the size is read only after Xray.drain().
        ApmDataCache.insertCache(XrayJobsTest.event("tap", 10), "ir");
        Xray.drain();
        assertEquals("debug off: nothing", 0, AgentController.getInstance().getDataCache().size());

        config.setDebugMode(1);
        ApmDataCache.insertCache(XrayJobsTest.event("tap", 10), "ir");
        // 10001 passes the 10 s limit named in the message below, while 10 stays under it. So this
        // record is dropped and the "tap" one with 10 is kept.
        ApmDataCache.insertCache(XrayJobsTest.event("long", 10001), "ir");
        ApmDataCache.insertCache(new ActionRecord(), "bp");
        Xray.drain();
        assertEquals("ir kept, ir over 10 s and bp without its switch dropped", 1,
                AgentController.getInstance().getDataCache().size());
        // Once bp is on, the same kind of record that was dropped just above gets through, so the
        // cache grows to 2.
        config.setBpEnabled(1);
        ApmDataCache.insertCache(new ActionRecord(), "bp");
        Xray.drain();
        assertEquals(2, AgentController.getInstance().getDataCache().size());
        // The first cached entry is the kept tap record. Its "ev" array has 9 elements, and its
        // "ir" array holds "tap" at index 4.
        JSONObject first = (JSONObject) AgentController.getInstance().getDataCache().get(0);
        assertEquals(9, first.getJSONArray("ev").length());
        assertEquals("tap", first.getJSONArray("ir").getString(4));

        config.setLogEnabled(1);
        // With the log switch on, a "custom" record goes to the log cache and leaves the data
        // cache at 2.
        ApmDataCache.insertCache(new EventRecord(1L, "line"), "custom");
        Xray.drain();
        assertEquals(2, AgentController.getInstance().getDataCache().size());
        assertEquals(1, AgentController.getInstance().getLogCache().size());
    }

    @Test
    public void fullCacheFlushesToItsTable() throws Exception {
        DataUploader.init(Xray.app());
        // With 3 and 0, four adds leave one entry held and one row in table 0. That row is a
        // three-element array, so the cache wrote out three entries at once.
        Cache<String> data = new Cache<String>(3, 0);
        for (int i = 0; i < 4; i++) {
            data.addAndFlush("[" + i + "]");
        }
        assertEquals(1, data.size());
        List<String> rows = Xray.rows(0);
        assertEquals(1, rows.size());
        assertEquals(3, new JSONArray(rows.get(0)).length());

        // logs are kept for anrPeriod hours
        XraySDK.getAgentConfig().setAnrPeriod(1);
        // The second argument picks the table, since this cache's row shows up under Xray.rows(1).
        // flush() writes the single entry out without the cache filling to 20.
        Cache<String> logs = new Cache<String>(20, 1);
        logs.addAndFlush("a log line");
        logs.flush();
        assertEquals(0, logs.size());
        assertEquals("[\"a log line\"]", Xray.rows(1).get(0));
    }

    @Test
    public void unreadableRowDoesNotStallUpload() throws Exception {
        Xray.server = new UploadServer(0, "{}");
        AgentConfig.serverUrl = Xray.server.url();
        DataUploader.init(Xray.app());
        EventStore store = new EventStore(Xray.app());
        store.open();
        // The row goes straight through EventStore, not saveData. It is dated a second before the
        // row saveData writes next.
        store.insert("not encrypted", System.currentTimeMillis() - 1000, 0);
        DataUploader.getInstance().saveData(new JSONArray("[{\"k\":1}]"), System.currentTimeMillis(), 0);
        DataUploader.getInstance().sendAllData();
        // Two uploads must arrive within 5000 ms: first a one-element array, then one holding the
        // saved {"k":1} at index 1. Table 0 is empty afterwards, so the unreadable row neither
        // blocks the saved one nor stays behind.
        List<String> data = Xray.server.await(UploadServer.DATA, 2, 5000);
        assertEquals(2, data.size());
        assertEquals(1, new JSONArray(data.get(0)).length());
        assertEquals(1, new JSONArray(data.get(1)).getJSONArray(1).getJSONObject(0).getInt("k"));
        assertEquals(0, store.getCount(0));
    }

    @Test
    public void refusedDataIsKeptUnlessOlderThanADay() throws Exception {
        Xray.server = new UploadServer(0, "{}");
        Xray.server.replyWith("{\"code\":\"0\"}");
        AgentConfig.serverUrl = Xray.server.url();
        DataUploader.init(Xray.app());
        // 90000000 ms is 25 hours, past the 86400000 ms of a day. So this refused row is expected
        // to be deleted, while the fresh [2] row stays stored.
        DataUploader.getInstance().saveData(new JSONArray("[1]"), System.currentTimeMillis() - 90000000L, 0);
        DataUploader.getInstance().saveData(new JSONArray("[2]"), System.currentTimeMillis(), 0);
        DataUploader.getInstance().sendAllData();
        assertEquals("a string code is refused, 3 tries", 3, Xray.server.await(UploadServer.DATA, 3, 5000).size());
        List<String> rows = Xray.rows(0);
        assertEquals(1, rows.size());
        assertEquals("[2]", rows.get(0));
    }

    @Test
    public void serverCanAskForLogsWhenAllowed() throws Exception {
        // As in the flush test, log rows depend on anrPeriod, which is set to 1 before the log row
        // is saved.
        XraySDK.getAgentConfig().setAnrPeriod(1);
        Xray.server = new UploadServer(0, "{}");
        // The reply carries code 0 as a number and a config in retData. With allowLogRetrieval on,
        // it is expected to make the uploader send the stored log row as a LOG upload.
        Xray.server.replyWith("{\"code\":0,\"retData\":{\"config\":[1]}}");
        AgentConfig.serverUrl = Xray.server.url();
        AgentConfig.allowLogRetrieval = true;
        DataUploader.init(Xray.app());
        // Table 1 holds the log row and table 0 the data row, the same table numbers the Cache
        // test writes to.
        DataUploader.getInstance().saveData(new JSONArray("[\"line\"]"), System.currentTimeMillis(), 1);
        DataUploader.getInstance().saveData(new JSONArray("[1]"), System.currentTimeMillis(), 0);
        DataUploader.getInstance().sendAllData();
        List<String> logs = Xray.server.await(UploadServer.LOG, 1, 10000);
        assertEquals(1, logs.size());
        assertEquals("客户端日志（平台拉取）", new JSONObject(logs.get(0)).getString("type"));
        // The flag is cleared off the test thread, so it is polled for up to 50 × 100 ms = 5 s and
        // must end false.
        for (int i = 0; i < 50 && AgentConfig.allowLogRetrieval; i++) {
            Thread.sleep(100);
        }
        assertFalse(AgentConfig.allowLogRetrieval);
    }
}
