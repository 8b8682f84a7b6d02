/*
 * Checks the CPU part of the battery sample. Per-core frequency statistics and an old CPU-time
 * snapshot are stored in shared preferences, and this JVM is listed as the app's running service.
 * QapmBatteryService is then started twice, and the logged CPU power is compared with the CPU time
 * the service saved. The second sample prices only the time since the first one's snapshot, so a
 * busy loop between them must raise it.
 */
package com.baidu.xray.agent.tracetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.baidu.xray.agent.battery.BatteryInfo;
import com.baidu.xray.agent.battery.BatteryUtils;
import com.baidu.xray.agent.battery.CpuPowerCalculator;
import com.baidu.xray.agent.battery.CpuStaticsInfo;
import com.baidu.xray.agent.battery.QapmBatteryService;
import com.baidu.xray.agent.battery.TrafficInfo;
import com.baidu.xray.agent.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BatterySampleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Restores the level the first case lowers, so the setting does not carry into other
        // tests.
        Logger.logLevel = 3;
    }

    @Test
    public void sampleGivesCpuMahSinceSavedSnapshot() throws Exception {
        // Lowered so the service writes the cpu power line that assertPower reads from ShadowLog.
        Logger.logLevel = 1;
        // The app's process is this JVM, listed as a running service of the app's uid.
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.process = app.getPackageName();
        // The service's pid is this JVM's, so the CPU time read for it is time this test really
        // spends.
        service.pid = (int) ProcessHandle.current().pid();
        service.uid = Process.myUid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(service));
        // Per-core statistics as CpuStaticsInfo writes them: half the time at 100 mA, half at 200.
        JSONArray cpuInfos = new JSONArray();
        // Entries for at least two cores are written, even when cpuCount is lower.
        for (int i = 0; i < Math.max(2, BatteryUtils.cpuCount); i++) {
            CpuStaticsInfo info = new CpuStaticsInfo(i);
            info.setCpuFreqs(new ArrayList<>(Arrays.asList(300000, 600000)));
            info.setCpuTimeRatios(new ArrayList<>(Arrays.asList(0.5, 0.5)));
            info.setCpuFreqBasePowers(new ArrayList<>(Arrays.asList(100.0, 200.0)));
            cpuInfos.put(info.getJson());
        }
        app.getSharedPreferences("qapm_share_pref_cpuinfo_file", 0).edit().putString(
                "qapm_share_pref_cpuinfo_key", new JSONObject().put("cpuInfos", cpuInfos).toString()).commit();
        // A saved snapshot above today's total: the processes restarted, so all their time counts.
        app.getSharedPreferences("qapm_share_pref_appcpuusageinfo_file", 0).edit().putString(
                "qapm_share_pref_appcpuusageinfo_key", "[999999999]").commit();

        long first = sample();
        assertTrue(first > 0);
        assertPower(first);

        long busyUntil = System.currentTimeMillis() + 300;
        // About 300 ms of busy work, so the second snapshot's total exceeds the first.
        while (System.currentTimeMillis() < busyUntil) {
            Math.sqrt(busyUntil);
        }
        long second = sample();
        assertTrue(second > first);
        // The second sample prices only the time since the first snapshot.
        assertPower(second - first);
    }

    @Test
    public void sampleWithoutCpuUsageIsSkipped() {
        // A BatteryInfo with no CPU usage: the case passes if calculatePower returns without
        // throwing.
        new CpuPowerCalculator(app).calculatePower(new BatteryInfo(null, new TrafficInfo()));
    }

    /** Starts the service as the agent does, waits for it to stop, returns the saved CPU ms. */
    private long sample() throws Exception {
        BatteryUtils.startBatteryService(app);
        // The started intent is taken from the shadow and the service is built from it by hand
        // with Robolectric.buildService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(QapmBatteryService.class.getName(), intent.getComponent().getClassName());
        QapmBatteryService service = Robolectric.buildService(QapmBatteryService.class, intent)
                .create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to 10 s, until the service stops itself.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        JSONArray snapshot = new JSONArray(BatteryUtils.getAppCpuUsageInfo(app));
        // One saved value per core; their sum is the CPU ms returned.
        assertEquals(BatteryUtils.cpuCount, snapshot.length());
        long total = 0;
        for (int i = 0; i < snapshot.length(); i++) {
            total += snapshot.getLong(i);
        }
        return total;
    }

    private static void assertPower(long cpuMs) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("QapmBatteryService");
        Matcher line = Pattern.compile("cpu power : ([0-9.]+) mAh, traffic power : 0 mAh")
                .matcher(logs.get(logs.size() - 1).msg);
        assertTrue(line.matches());
        // 0.5 × 100 mA + 0.5 × 200 mA = 150 mA on every core, summed per core and then rounded to
        // about three digits; traffic is 0 without xt_qtaguid.
        double expected = cpuMs * 150.0 / 3600000;
        assertEquals(expected, Double.parseDouble(line.group(1)), expected * 0.01);
    }
}
