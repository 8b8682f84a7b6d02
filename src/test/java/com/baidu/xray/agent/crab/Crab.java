package com.baidu.xray.agent.crab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.AgentConfig2;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.crab.anr.AnrMonitor;
import com.baidu.xray.agent.crab.block.BlockMonitorHolder;
import com.baidu.xray.agent.harvest.DataUploader;
import com.baidu.xray.server.UploadServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the agent keeps its state in statics that outlive a test in Robolectric's sandbox,
 * so each test starts from reset() and ends with stop().
 */
final class Crab {
    /**
     * Rebuilt by every reset and stopped by stop, so each test sees only its own uploads.
     */
    static UploadServer server;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A never-started agent with a fresh configuration; with a rewriter version the start also
     * builds the DataUploader that uploads reports.
     */
    static void reset(boolean rewritten) throws Exception {
        // The upload executor and the uploader statics are cleared, so the next start builds a new
        // DataUploader and database.
        if (DataUploader.uploadExecutor != null) {
            DataUploader.uploadExecutor.shutdownNow();
        }
        DataUploader.uploadExecutor = null;
        setStatic(DataUploader.class, "instance", null);
        setStatic(DataUploader.class, "database", null);
        AgentConfig2 fresh = new AgentConfig2();
        // Copied field by field into the existing config object rather than replacing it, so
        // anything holding the object from getAgentConfig sees the defaults. Static fields are
        // left as they are.
        for (Field f : AgentConfig2.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(XraySDK.getAgentConfig(), f.get(fresh));
            }
        }
        setStatic(XraySDK.class, "rewriterVersion", rewritten ? "test-rewriter" : null);
        AnrMonitor.timeout = 200;
        server = new UploadServer(0, "{}");
        AgentConfig.serverUrl = server.url();
    }

    static void start(XraySDK sdk) throws Exception {
        sdk.setCuid("test-cuid").start(app());
        // Waits, for at most 10 s, for the config pull so its reply cannot land in the middle of a
        // test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("PullConfigThread".equals(t.getName())) {
                t.join(10000);
            }
        }
    }

    static void stop() throws Exception {
        XraySDK.pauseAnrWatchThread();
        if (BlockMonitorHolder.peekInstance() != null) {
            XraySDK.disableBlockCatch();
        }
        DataUploader uploader = DataUploader.getInstance();
        if (uploader != null && uploader.isRunning()) {
            uploader.stop();
        }
        server.stop();
        // Three ANR timeouts let a watch check already under way run out before the next test
        // resets the statics.
        Thread.sleep(3 * AnrMonitor.timeout);
        // Idled only when the test runs on the main looper's thread. Under INSTRUMENTATION_TEST
        // that looper runs on a thread of its own.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The stored reports whose file names start with the type, oldest first; a file still empty is
     * being written and is not read yet.
     */
    static List<JSONObject> reports(String type) throws Exception {
        List<JSONObject> reports = new ArrayList<JSONObject>();
        File[] files = new File(XraySDK.FILE_PATH, CrashReporter.CRAB_DIR).listFiles();
        if (files == null) {
            return reports;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().startsWith(type + "_") && f.length() > 0) {
                reports.add(new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8")));
            }
        }
        return reports;
    }

    /**
     * The report inside a file upload the server received.
     */
    static JSONObject uploaded(String body) throws Exception {
        JSONObject upload = new JSONObject(body);
        // The content field is Base64 (flag 0, the default) over UTF-8 JSON. The information field
        // is copied in so one object answers all asserts.
        JSONObject report = new JSONObject(new String(android.util.Base64.decode(upload.getString("content"), 0), "UTF-8"));
        report.put("information", upload.getString("information"));
        return report;
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
