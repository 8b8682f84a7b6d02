/*
 * reset stops the uploader and its executor, nulls DataUploader's statics, and waits on
 * ApmDataCache's executor before emptying the caches. It then copies a new AgentConfig2's instance
 * fields onto the live config and restores the AgentConfig statics. Finally it reports 512 MB free
 * of 2 GB through the shadow ActivityManager. start launches an UploadServer and the agent through
 * XraySDK, then joins PullConfigThread so the pulled config is applied. rows reads events or logs
 * back through EventStore, decrypting each row with a key taken from its timestamp.
 */
package com.baidu.xray.agent.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.AgentConfig2;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.config.lifecycle.AppState;
import com.baidu.xray.agent.events.EventEntry;
import com.baidu.xray.agent.events.EventStore;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.harvest.DataUploader;
import com.baidu.xray.agent.util.CryptoUtil;
import com.baidu.xray.agent.util.UrlUtils;
import com.baidu.xray.server.UploadServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support for the core tests: the agent keeps its state in statics, which outlive a test in
 * Robolectric's sandbox, so each test starts from reset() and ends with stop().
 */
final class Xray {
    /**
     * Set by start and cleared by stop. Tests read the requests it received and set its replies
     * through it.
     */
    static UploadServer server;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Back to a never-started agent, as a rewritten app (rewriterVersion set) on a device with
     * memory available.
     */
    static void reset() throws Exception {
        DataUploader uploader = DataUploader.getInstance();
        // The uploader is stopped before its executor is shut down and its instance is dropped.
        if (uploader != null && uploader.isRunning()) {
            uploader.stop();
        }
        if (DataUploader.uploadExecutor != null) {
            DataUploader.uploadExecutor.shutdownNow();
        }
        // Nulled so the shut-down executor is not left in the static field.
        DataUploader.uploadExecutor = null;
        setStatic(DataUploader.class, "instance", null);
        setStatic(DataUploader.class, "database", null);
        // drain runs before the caches are cleared, so records still queued on ApmDataCache's
        // executor reach the caches first and are cleared too.
        drain();
        AgentController.getInstance().getDataCache().clear();
        AgentController.getInstance().getLogCache().clear();
        AgentConfig2 fresh = new AgentConfig2();
        // The live config instance is kept and only its instance fields are overwritten from a
        // fresh object. Static fields, constants included, are skipped.
        for (Field f : AgentConfig2.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(XraySDK.getAgentConfig(), f.get(fresh));
            }
        }
        AgentConfig.allowLogRetrieval = false;
        AgentConfig.userBehaviorEnabled = false;
        AgentConfig.uploadPath = "";
        AgentConfig.logCustomKey = "";
        AgentConfig.sampling = 0;
        AppState.setInBackground(false);
        AgentConstants.currentPage = AgentConstants.DEFAULT_PAGE;
        setStatic(XraySDK.class, "rewriterVersion", "test-rewriter");
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 512 MB available of 2048 MB total, since n << 20 is n MB.
        mi.availMem = 512L << 20;
        mi.totalMem = 2048L << 20;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
    }

    /**
     * Starts the stand-in server with the given config and the agent against it, and waits for the
     * config pull to be applied.
     */
    static void start(String config) throws Exception {
        server = new UploadServer(0, config);
        AgentConfig.serverUrl = server.url();
        XraySDK.withApplicationToken("test-token").setCuid("test-cuid").closeAnrHandler().start(app());
        // Joins every live thread named PullConfigThread for up to 10 seconds each. If none is
        // running yet, start returns without waiting.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("PullConfigThread".equals(t.getName())) {
                t.join(10000);
            }
        }
    }

    static void stop() throws Exception {
        DataUploader uploader = DataUploader.getInstance();
        if (uploader != null && uploader.isRunning()) {
            uploader.stop();
        }
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Waits until the records handed to ApmDataCache have reached the caches.
     */
    static void drain() throws Exception {
        // Reads the private static executor by reflection. get() on the empty task returns only
        // after the tasks queued ahead of it have run, provided the executor runs tasks one at a
        // time in order.
        Field f = ApmDataCache.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(new Runnable() {
            public void run() {
            }
        }).get();
    }

    /**
     * The decrypted rows of the agent's table: 0 events, 1 logs.
     */
    static List<String> rows(int table) {
        EventStore store = new EventStore(app());
        store.open();
        List<String> rows = new ArrayList<String>();
        // Any table value other than 1 reads events through queryEvents(1000, 0).
        List<EventEntry> entries = table == 1 ? store.getAllLogs() : store.queryEvents(1000, 0);
        for (EventEntry e : entries) {
            // Each row is decrypted with md5String of its timestamp written in decimal as the key.
            rows.add(CryptoUtil.decryptFromBase64(e.getEvent(), UrlUtils.md5String("" + e.getTimestamp())));
        }
        return rows;
    }

    /**
     * Sets a static field by reflection, private ones included. A static final field would make
     * f.set throw.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
