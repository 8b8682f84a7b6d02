/*
 * Each start runs one sample on a new thread, then stops by its start id. The sample reads the
 * uid's current traffic and per-core CPU times and turns each into growth since the snapshot saved
 * through BatteryUtils. It saves the new snapshots before any power is worked out. Both growths
 * then go in one BatteryInfo to the CPU and traffic calculators, whose totals are logged.
 */
package com.baidu.xray.agent.battery;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;

import com.baidu.xray.agent.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Takes one battery sample per start on its own thread: the app's CPU time and traffic since the
 * saved snapshots, their power in mAh, then saves the new snapshots and stops itself.
 */
public class QapmBatteryService extends Service {

    private static final String TAG = "QapmBatteryService";

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; a client that binds gets no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sample();
                // stopSelf with this id does nothing if a later start has arrived, so that start's
                // own sample still runs.
                stopSelf(startId);
            }
        }, "QapmBatteryThread").start();
        return START_NOT_STICKY;
    }

    private void sample() {
        int uid = Process.myUid();

        // 流量：与上次保存的快照相比的增量
        TrafficInfo current = BatteryUtils.readUidTraffic(uid);
        TrafficInfo trafficInfo = new TrafficInfo();
        trafficInfo.loadFromJson(BatteryUtils.getAppTrafficInfo(this));
        trafficInfo.merge(current);
        // The raw reading, not the merged growth, becomes the next baseline.
        BatteryUtils.saveAppTrafficInfo(this, current.toJsonString());

        // CPU：每个核上的时间(ms)，与上次保存的快照相比的增量
        AppCpuUsage cpuUsage = BatteryUtils.getAppCpuUsage(this, getPackageName(), uid);
        long[] cpuTimes = cpuUsage.getCpuTimes();
        long[] last = new long[cpuTimes.length];
        long currentTotal = 0;
        long lastTotal = 0;
        JSONArray snapshot = new JSONArray();
        try {
            String saved = BatteryUtils.getAppCpuUsageInfo(this);
            // Nothing saved gives an empty array, and optLong returns 0 past its end, so the first
            // sample counts all CPU time as growth.
            JSONArray savedTimes = TextUtils.isEmpty(saved) ? new JSONArray() : new JSONArray(saved);
            for (int i = 0; i < cpuTimes.length; i++) {
                last[i] = savedTimes.optLong(i);
                lastTotal += last[i];
                currentTotal += cpuTimes[i];
                snapshot.put(cpuTimes[i]);
            }
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
        BatteryUtils.saveAppCpuUsageInfo(this, snapshot.toString());
        // A smaller total means the processes have started again, so their whole time is the
        // growth, as in TrafficInfo.merge.
        if (currentTotal >= lastTotal) {
            // Example: current {500, 300} and saved {200, 100} give totals 800 ≥ 300, so the array
            // becomes {300, 200}. It is changed in place, and it is the same cpuUsage array the
            // calculators read.
            for (int i = 0; i < cpuTimes.length; i++) {
                cpuTimes[i] -= last[i];
            }
        }

        BatteryInfo batteryInfo = new BatteryInfo(cpuUsage, trafficInfo);
        new CpuPowerCalculator(this).calculatePower(batteryInfo);
        new TrafficPowerCalculator(this).calculatePower(batteryInfo);
        Logger.i(TAG, "cpu power : " + BatteryUtils.formatPower(cpuUsage.getTotalPower())
                + " mAh, traffic power : " + BatteryUtils.formatPower(trafficInfo.getTotalPower()) + " mAh");
    }
}
