/*
 * Process-wide singleton that starts the agent's background work and builds the per-report
 * UserInfo snapshot. init records the screen density, starts the battery service when the stored
 * switch is on, starts the config pull thread, then creates and starts the DataUploader.
 * buildPayload gathers user type, session count, memory, storage, network and user identity into
 * one UserInfo. The first nonzero max-memory and total-storage readings are kept in instance
 * fields and reused by later calls. The data and log caches live in a holder class and are shared
 * by every caller.
 */
package com.baidu.xray.agent.harvest;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.battery.BatteryUtils;
import com.baidu.xray.agent.config.ConfigPullThread;
import com.baidu.xray.agent.config.lifecycle.AppState;
import com.baidu.xray.agent.trace.UserInfo;
import com.baidu.xray.agent.collector.AppInfo;
import com.baidu.xray.agent.collector.ClientInfo;
import com.baidu.xray.agent.collector.MemoryInfo;
import com.baidu.xray.agent.collector.NetworkInfo;
import com.baidu.xray.agent.collector.RuntimeInfo;
import com.baidu.xray.agent.collector.StorageInfo;
import com.baidu.xray.agent.collector.SystemInfo;
import com.baidu.xray.agent.util.Cache;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.PrefsUtil;

import org.json.JSONArray;

/**
 * The AgentController class provides interface return related information, such as user information and up data buffer
 */
public class AgentController {
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final AgentController instance = new AgentController();
    /**
     * Stays 0 until the first nonzero reading, so a 0 from MemoryInfo is retried on the next call.
     */
    private int initialMemory;
    private int initialStorage;

    public static AgentController getInstance() {
        return instance;
    }

    /* Start pulling configuration thread */
    private void startConfigThread(Context context) {
        /* Pull configuration */
        ConfigPullThread configPullThread = new ConfigPullThread(XraySDK.getAgentConfig().getToken(),
                AppInfo.getVersionName(), context);
        configPullThread.setName("PullConfigThread");
        // The config pull is favoured over normal-priority threads.
        configPullThread.setPriority(Thread.MAX_PRIORITY);
        configPullThread.start();
    }

    /**
     * Initialize the initialization xray thread for controlling back-end thread to get data
     */
    public void init(Application application) {
        AgentConfig.density = application.getResources().getDisplayMetrics().density;
        /* If the energy monitoring is on, start battery service */
        SharedPreferences sp = PrefsUtil.getPreferences(application, "qapm_info");
        // A missing preference reads as 0, so the battery service starts only when the stored
        // value is exactly 1.
        int batterySwitch = sp.getInt("qapm_battery", 0);
        Logger.info("电量监控开关：" + batterySwitch);
        if (batterySwitch == 1) {
            BatteryUtils.startBatteryService(application);
        }
        /* Simultaneously open the configuration read service */
        startConfigThread(application);

        // init must come first, because getInstance returns null until DataUploader.init has built
        // the instance.
        DataUploader.init(application);
        DataUploader.getInstance().start();
    }

    /* Specific action data cache 30 */
    public Cache getDataCache() {
        // The JVM initialises the holder class on first access, so both caches are created once,
        // on the first call to either getter.
        return Limiters.dataCache;
    }

    /* Specific action log cache 20 */
    public Cache getLogCache() {
        return Limiters.logCache;
    }

    /**
     * Construct UserInfo
     */
    public UserInfo buildPayload() {
        UserInfo userInfo = new UserInfo();

        userInfo.setUserType(ClientInfo.getUserType());

        /* Set session count */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* Android 8.0 */
            userInfo.setSessionCount(0);
        } else {
            // Below API 26 the runtime count is used; on API 26 and later the count is always
            // reported as 0.
            userInfo.setSessionCount(RuntimeInfo.getSessionCount());
        }

        /* Collect the current memory and storage figures */
        JSONArray tags = new JSONArray();
        JSONArray ids = new JSONArray();
        try {
            // Memory array order is total, used, max; storage array order is free MiB, total MiB.
            // An exception partway leaves the arrays partly filled, and they are still set on the
            // payload below.
            tags.put(MemoryInfo.getTotalMemory());
            int usedRam = MemoryInfo.getUsedMemory();
            Logger.info("### App Used Memory = " + usedRam);
            tags.put(usedRam);
            if (initialMemory == 0) {
                initialMemory = MemoryInfo.getMaxMemory();
            }
            tags.put(initialMemory);

            // Dividing by 1048576 converts bytes to MiB; for example, 2,147,483,648 free bytes
            // become 2048.
            int freeStorage = (int) (StorageInfo.getFreeSpace() / 1048576L);
            ids.put(freeStorage);
            // Total storage is read once, and later calls reuse it unless that first reading was
            // 0.
            if (initialStorage == 0) {
                initialStorage = (int) (StorageInfo.getTotalSpace() / 1048576L);
            }
            ids.put(initialStorage);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Logger.logException("generateCurrentVariable error!!", e);
        }
        userInfo.setMemory(tags);
        userInfo.setStorage(ids);

        userInfo.setNetworkType(NetworkInfo.getNetworkType());
        userInfo.setOsVersion(SystemInfo.getOsVersion());
        // User name and cuid are read from the agent config on every call rather than cached like
        // memory and storage.
        userInfo.setUserName(XraySDK.getAgentConfig().getUserName());
        userInfo.setCuid(XraySDK.getAgentConfig().getCuid());
        userInfo.setInBackground(AppState.isInBackground());

        return userInfo;
    }

    /**
     * Cache the upper limit of actions and logs.
     */
    private static class Limiters {
        /**
         * DataUploader flushes the data cache before each harvest run and the log cache before
         * each log upload.
         */
        private static final Cache dataCache = new Cache<>(30, 0);
        private static final Cache logCache = new Cache<>(20, 1);
    }
}
