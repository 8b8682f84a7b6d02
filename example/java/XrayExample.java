import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.UploadFileCallback;
import com.baidu.xray.agent.UploadLogCallback;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.harvest.DataUploader;
import com.baidu.xray.server.UploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the xray agent as an app would, against the upload-server stand-in on 127.0.0.1, and plays
 * the build-time rewriter (rewriterVersion). Inputs:
 * -Dxray.token -Dxray.user -Dxray.log (custom log lines, '|'-separated) -Dxray.file (file to upload;
 * default: a small file written here) -Dxray.config (file with the config's retData; default below)
 * -Dxray.port (0 = any free port).
 * mvn -q -Pexample test -Dexample=Xray -Dxray.user=alice -Dxray.log='hello|world'
 */
@RunWith(RobolectricTestRunner.class)
public class XrayExample {
    /**
     * retData the server returns on a config pull. Its "interval" bounds the data wait below: 3
     * gives (3 + 10) × 10 = 130 rounds of 100 ms, about 13 s.
     */
    private static final String DEFAULT_CONFIG = "{\"debug\":1,\"log\":1,\"ir\":1,\"anrPeriod\":24,"
            + "\"interval\":3,\"allowLogRetrieval\":1,\"qapm_battery\":0}";

    @Test
    public void run() throws Exception {
        String token = System.getProperty("xray.token", "example-token");
        String user = System.getProperty("xray.user", "example-user");
        // The bar is escaped because split takes a regex.
        String[] logs = System.getProperty("xray.log", "example custom log").split("\\|");
        String configFile = System.getProperty("xray.config");
        // The file is read as UTF-8 and trimmed, so a trailing newline is dropped.
        String config = configFile == null ? DEFAULT_CONFIG
                : new String(Files.readAllBytes(Paths.get(configFile)), "UTF-8").trim();
        Application app = RuntimeEnvironment.getApplication();
        String path = System.getProperty("xray.file");
        if (path == null) {
            File f = new File(app.getFilesDir(), "example-upload.txt");
            FileWriter w = new FileWriter(f);
            w.write("file content written by XrayExample\n");
            w.close();
            path = f.getAbsolutePath();
        }

        // Port 0 takes any free port; the server URL must be set before start, which uses it.
        UploadServer server = new UploadServer(Integer.getInteger("xray.port", 0), config);
        AgentConfig.serverUrl = server.url();
        // Robolectric reports no available memory; a device has some.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // The long shift avoids int overflow: 2048 << 20 as an int is 2^31 and wraps negative.
        // Here availMem is 512 MiB and totalMem is 2 GiB.
        mi.availMem = 512L << 20;
        mi.totalMem = 2048L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        // The rewriter's part: it sets the rewriter version in a rewritten app.
        Field rewriter = XraySDK.class.getDeclaredField("rewriterVersion");
        rewriter.setAccessible(true);
        rewriter.set(null, "example-rewriter");

        // Robolectric loads the view classes on the first activity, blocking the main thread for
        // seconds, which the ANR monitor would rightly report; load them before the agent starts.
        Robolectric.buildActivity(Activity.class).setup();

        XraySDK.withApplicationToken(token).setCuid("example-cuid").setLogcatLevel(XraySDK.LOG_WARN).start(app);
        // Polls up to 50 × 100 ms, about 5 s, for the pulled config; on timeout it carries on and
        // the line below shows the flags as they are.
        for (int i = 0; i < 50 && !XraySDK.getAgentConfig().isLogRecordEnabled(); i++) {
            // idle, not sleep, so work the agent posts to the main looper still runs.
            idle(100);
        }
        System.out.println("config pulled: debug=" + XraySDK.getAgentConfig().isDebugMode()
                + " logRecord=" + XraySDK.getAgentConfig().isLogRecordEnabled()
                + " interval=" + XraySDK.getAgentConfig().getInterval());

        XraySDK.setUserId(user);
        XraySDK.setUserName(user);
        XraySDK.setAppVersionName("1.0-example");
        XraySDK.setChannel("example-channel");
        HashMap<String, String> kv = new HashMap<String, String>();
        kv.put("plan", "example");
        XraySDK.setUsersCustomKV(kv);
        for (String line : logs) {
            XraySDK.insertCustomLog(line);
        }
        // A touch and an app-life call, as rewritten Activity code makes them: one "bh" record.
        XraySDK.isCollectUserBehaviorLog(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long t = SystemClock.uptimeMillis();
        XraySDK.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 20, 0), activity);
        XraySDK.appLife();
        idle(500);

        // One count per upload, released on success or failure alike.
        final CountDownLatch done = new CountDownLatch(2);
        XraySDK.startUploadLog("example-logs", new UploadLogCallback() {
            public void onSuccess() { System.out.println("log upload: onSuccess"); done.countDown(); }
            public void onFailed(String reason) { System.out.println("log upload: onFailed " + reason); done.countDown(); }
        }, "example-task");
        XraySDK.startUploadFile("example-file", path, new UploadFileCallback() {
            public void onSuccess() { System.out.println("file upload: onSuccess"); done.countDown(); }
            public void onFailed(String reason) { System.out.println("file upload: onFailed " + reason); done.countDown(); }
        }, "example information");
        // Waits up to 300 × 100 ms, about 30 s, and goes on without failing if an upload never
        // reports.
        for (int i = 0; i < 300 && done.getCount() > 0; i++) {
            idle(100);
        }
        // Crash reports (crab): -Dxray.crash=exception|crash sends a caught throwable as a report.
        String crash = System.getProperty("xray.crash");
        if (crash != null) {
            // Counts the bodies already received, so the new report is the one at index sent.
            int sent = server.await(UploadServer.LOG, 0, 0).size();
            IllegalStateException boom = new IllegalStateException("example " + crash + " from XrayExample");
            if ("crash".equals(crash)) XraySDK.uploadCrash(boom); else XraySDK.uploadException(boom);
            List<String> got = server.await(UploadServer.LOG, sent + 1, 10000);
            String content = got.size() > sent ? new org.json.JSONObject(got.get(sent)).getString("content") : "";
            // Base64 flag 0 is DEFAULT.
            System.out.println(crash + " report received: " + new String(android.util.Base64.decode(content, 0), "UTF-8"));
        }
        List<String> data = server.await(UploadServer.DATA, 0, 0);
        // The bound follows the pulled interval, so a longer upload period gets a longer wait.
        for (int i = 0; i < (XraySDK.getAgentConfig().getInterval() + 10) * 10 && data.isEmpty(); i++) {
            idle(100);
            data = server.await(UploadServer.DATA, 0, 0);
        }
        System.out.println("server received " + server.await(UploadServer.CONFIG, 0, 0).size() + " config pull(s), "
                + server.await(UploadServer.LOG, 0, 0).size() + " log/file upload(s), " + data.size() + " data upload(s)");
        for (String body : server.await(UploadServer.LOG, 0, 0)) {
            // Bodies over 600 characters are cut for printing.
            System.out.println("  log/file: " + (body.length() > 600 ? body.substring(0, 600) + "..." : body));
        }
        for (String body : data) {
            System.out.println("  data: " + body);
        }
        // The uploader is stopped before the server, so no upload is sent to a closed port.
        DataUploader.getInstance().stop();
        server.stop();
    }

    /**
     * Waits while the main looper runs what is posted to it, as an app's main thread would.
     */
    private static void idle(long ms) throws InterruptedException {
        // Runs the main looper about every 20 ms until ms have passed, so any positive ms gets at
        // least one pass.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
