package com.baidu.xray.agent.tracetest;

import android.app.Application;

import com.baidu.xray.agent.AgentConfig2;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.collector.AppInfo;
import com.baidu.xray.agent.collector.ClientInfo;
import com.baidu.xray.agent.collector.MemoryInfo;
import com.baidu.xray.agent.collector.NetworkInfo;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.util.Cache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Switches the trace record types on and reads what reaches the agent's data cache. */
final class Records {

    static void reset() {
        // What XraySDK.start initialises and each record's page payload reads.
        Application app = RuntimeEnvironment.getApplication();
        AppInfo.init(app);
        MemoryInfo.init(app);
        NetworkInfo.init(app);
        ClientInfo.init(app);
        AgentConfig2 config = XraySDK.getAgentConfig();
        // Switches are ints; 1 turns each record type on.
        config.setDebugMode(1);
        config.setIrEnabled(1);
        config.setBpEnabled(1);
        config.setSqEnabled(1);
        Cache cache = AgentController.getInstance().getDataCache();
        // The test locks the cache object while it clears or copies it.
        synchronized (cache) {
            cache.clear();
        }
    }

    /** Waits up to 10 s for n records of the type, then returns the fields of those that came. */
    static List<JSONArray> await(String type, int n) throws Exception {
        Cache cache = AgentController.getInstance().getDataCache();
        long end = System.currentTimeMillis() + 10000;
        List<JSONArray> found = new ArrayList<>();
        while (true) {
            Object[] items;
            synchronized (cache) {
                // Copies under the lock and scans without it, so records can keep arriving
                // meanwhile.
                items = cache.toArray();
            }
            // Rebuilt on every pass, because the cache holds all records and not only new ones.
            found.clear();
            for (Object item : items) {
                // Each cached item is a JSONObject keyed by record type; any other item fails this
                // cast.
                JSONObject payload = (JSONObject) item;
                if (payload.has(type)) {
                    found.add(payload.getJSONArray(type));
                }
            }
            // On timeout it returns fewer than n records. The callers assert the size so that a
            // shortfall shows.
            if (found.size() >= n || System.currentTimeMillis() > end) {
                return found;
            }
            Thread.sleep(20);
        }
    }
}
