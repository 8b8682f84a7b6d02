/*
 * Drives the agent's trace hooks in the order a rewritten app would call them, then prints what
 * the agent recorded. Setup comes first: Robolectric is warmed up, enterAttachBaseContext is
 * called, preferences and the local upload server are seeded, rewriterVersion is set, and only
 * then is start() called. The hooks follow: an activity's lifecycle wrapped in enter/exit pairs, a
 * focus change and a click, SQLite statements and a bitmap decode. Next, the battery service the
 * agent started is run once against seeded CPU statistics. Last, a copy of the data cache is
 * printed.
 */
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.widget.Button;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.battery.BatteryUtils;
import com.baidu.xray.agent.battery.CpuStaticsInfo;
import com.baidu.xray.agent.battery.QapmBatteryService;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.instrument.XrayBitmapInstrument;
import com.baidu.xray.agent.instrument.XraySqliteInstrument;
import com.baidu.xray.agent.instrument.XrayTraceInstrument;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.server.UploadServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the trace hooks as rewritten app code calls them, with the agent started against the
 * upload-server stand-in on 127.0.0.1. Inputs:
 * -Dtrace.sql (';'-separated statements; SELECTs go through rawQuery, the rest through execSQL)
 * -Dtrace.image (image file to decode; default: a 20x10 PNG made here)
 * -Dtrace.cpuPower (mA per CPU frequency, ','-separated, equal time at each; default 100,200)
 * mvn -q -Pexample test -Dexample=Trace -Dtrace.sql='CREATE TABLE t(a);INSERT INTO t VALUES(1);SELECT * FROM t'
 */
@RunWith(RobolectricTestRunner.class)
public class TraceExample {

    @Test
    public void run() throws Exception {
        // String.split drops trailing empty pieces, so a final ';' adds no statement; the default
        // splits into three: a CREATE, an INSERT and a SELECT.
        String[] sql = System.getProperty("trace.sql",
                "CREATE TABLE notes(id INTEGER PRIMARY KEY, body TEXT);"
                + "INSERT INTO notes(body) VALUES('hello');SELECT body FROM notes").split(";");
        // Null selects the generated PNG further down.
        String image = System.getProperty("trace.image");
        // Each entry becomes the base power of one made-up frequency; "100,200" gives 300000 and
        // 600000, each with a time ratio of 0.5.
        String[] powers = System.getProperty("trace.cpuPower", "100,200").split(",");
        Application app = RuntimeEnvironment.getApplication();

        // Robolectric loads the framework resources on its first activity (seconds; a device
        // doesn't), which would push the cold start past the 10 s the cache keeps.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        // The agent as an app starts it (attachBaseContext first), with battery monitoring on from
        // an earlier config pull.
        XrayTraceInstrument.enterAttachBaseContext();
        // commit() writes synchronously, so the flag is stored before start() runs.
        app.getSharedPreferences("qapm_info", 0).edit().putInt("qapm_battery", 1).commit();
        // Port 0 lets the server pick a free port; the JSON turns on debug, ir, bp, sq and battery
        // for any config pull.
        UploadServer server = new UploadServer(0, "{\"debug\":1,\"ir\":1,\"bp\":1,\"sq\":1,\"qapm_battery\":1}");
        // Set before start() so requests made while starting go to the local server.
        AgentConfig.serverUrl = server.url();
        // rewriterVersion is a private static field, so reflection is used to set it, and this
        // happens before start().
        Field rewriter = XraySDK.class.getDeclaredField("rewriterVersion");
        rewriter.setAccessible(true);
        rewriter.set(null, "example-rewriter");
        // LOG_WARN keeps the agent's logcat output to warnings and above.
        XraySDK.withApplicationToken("example-token").setLogcatLevel(XraySDK.LOG_WARN).start(app);
        // These switches are also set directly, so the hooks below are on without waiting for a
        // config pull to arrive.
        XraySDK.getAgentConfig().setDebugMode(1);
        XraySDK.getAgentConfig().setIrEnabled(1);
        XraySDK.getAgentConfig().setBpEnabled(1);
        XraySDK.getAgentConfig().setSqEnabled(1);

        // An activity's lifecycle and a click.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // get() returns the activity before onCreate runs, so the enter hook can receive it ahead
        // of each framework step.
        Activity activity = controller.get();
        String[] steps = {"onCreate", "onStart", "onResume"};
        for (String step : steps) {
            // Each enter/exit pair surrounds the matching controller step, the way an instrumented
            // lifecycle method wraps its own body.
            XrayTraceInstrument.enterActivityLifecycleMethod(activity, step);
            if (step.equals("onCreate")) controller.create();
            if (step.equals("onStart")) controller.start();
            if (step.equals("onResume")) controller.resume();
            XrayTraceInstrument.exitActivityLifecycleMethod(activity, step);
        }
        // Runs what the lifecycle steps posted to the main looper before focus is reported.
        shadowOf(Looper.getMainLooper()).idle();
        XrayTraceInstrument.enterOnWindowFocusChanged(activity, true);
        // The click is entered and exited at once, giving a handler that does no work.
        XrayTraceInstrument.enterViewOnClick(activity, new Button(activity));
        XrayTraceInstrument.exitViewOnClick();

        // SQLite statements and a bitmap decode.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (String statement : sql) {
            // The test trims and ignores case, so "  select ..." also goes through rawQuery.
            if (statement.trim().toUpperCase().startsWith("SELECT")) {
                // Null selection arguments: each statement must hold its values inline.
                Cursor cursor = XraySqliteInstrument.rawQuery(db, statement.trim(), null);
                System.out.println("query rows: " + cursor.getCount());
                cursor.close();
            } else {
                // Every statement that does not begin with SELECT, including CREATE and INSERT,
                // goes through execSQL.
                XraySqliteInstrument.execSQL(db, statement.trim());
            }
        }
        db.close();
        byte[] data;
        if (image != null) {
            data = Files.readAllBytes(Paths.get(image));
        } else {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A blank 20x10 ARGB image, encoded to PNG bytes with ImageIO.
            ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png", png);
            data = png.toByteArray();
        }
        // Decodes the whole array through the hook; an undecodable input yields null, which is
        // printed as "null".
        Bitmap bitmap = XrayBitmapInstrument.decodeByteArray(data, 0, data.length);
        System.out.println("decoded bitmap: " + (bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight()));

        // One battery sample: this JVM is the app's process; per-core statistics seeded (no cpufreq here).
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Describes this JVM as a running service of the app's package, using its real pid and
        // uid, and registers it with the shadow ActivityManager.
        running.process = app.getPackageName();
        running.pid = (int) ProcessHandle.current().pid();
        running.uid = Process.myUid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        JSONArray cpuInfos = new JSONArray();
        // Builds one CpuStaticsInfo per core, BatteryUtils.cpuCount in all, each with the same
        // frequency, ratio and power lists.
        for (int i = 0; i < BatteryUtils.cpuCount; i++) {
            ArrayList<Integer> freqs = new ArrayList<>();
            ArrayList<Double> ratios = new ArrayList<>();
            ArrayList<Double> base = new ArrayList<>();
            for (int j = 0; j < powers.length; j++) {
                freqs.add(300000 * (j + 1));
                // Equal shares that sum to 1 across the given powers.
                ratios.add(1.0 / powers.length);
                base.add(Double.parseDouble(powers[j].trim()));
            }
            CpuStaticsInfo info = new CpuStaticsInfo(i);
            info.setCpuFreqs(freqs);
            info.setCpuTimeRatios(ratios);
            info.setCpuFreqBasePowers(base);
            cpuInfos.put(info.getJson());
        }
        // Stored as {"cpuInfos":[...]} under the key that the battery code reads.
        app.getSharedPreferences("qapm_share_pref_cpuinfo_file", 0).edit().putString(
                "qapm_share_pref_cpuinfo_key", new JSONObject().put("cpuInfos", cpuInfos).toString()).commit();
        // Takes the next service intent recorded by the shadow application; it is null if start()
        // launched none.
        Intent intent = shadowOf(app).getNextStartedService();
        System.out.println("started by the agent: " + (intent == null ? null : intent.getComponent().getClassName()));
        Logger.logLevel = 2;
        // Creates the service, then delivers one start command with flags 0 and startId 1.
        QapmBatteryService service = Robolectric.buildService(QapmBatteryService.class, intent).create()
                .startCommand(0, 1).get();
        // Polls every 20 ms, for at most about 10 s, until the service stops itself.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        Logger.logLevel = 3;
        System.out.println("saved CPU snapshot (ms per core): " + BatteryUtils.getAppCpuUsageInfo(app));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QapmBatteryService")) {
            System.out.println("battery: " + item.msg);
        }

        // A fixed pause; records added after it are not in the snapshot.
        Thread.sleep(500);
        List<Object> cached;
        // The copy is made while holding the cache's lock, and iteration then runs on the copy.
        synchronized (AgentController.getInstance().getDataCache()) {
            cached = new ArrayList<Object>(AgentController.getInstance().getDataCache());
        }
        System.out.println("records in the data cache: " + cached.size());
        for (Object record : cached) {
            JSONObject payload = (JSONObject) record;
            // The copy is shallow, so removing "ev" changes the cached JSONObject itself.
            payload.remove("ev");
            System.out.println("  " + payload);
        }
        server.stop();
    }
}
