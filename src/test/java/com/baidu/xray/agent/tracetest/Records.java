package com.baidu.xray.agent.tracetest;

import com.baidu.xray.agent.AgentConfig2;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.util.Cache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Switches the trace record types on and reads what reaches the agent's data cache. */
final class Records {

    static void reset() {
        AgentConfig2 config = XraySDK.getAgentConfig();
        config.setDebugMode(1);
        config.setIrEnabled(1);
        config.setBpEnabled(1);
        config.setSqEnabled(1);
        Cache cache = AgentController.getInstance().getDataCache();
        synchronized (cache) {
            cache.clear();
        }
    }

    /** Waits up to 5 s for n records of the type, then returns the fields of those that came. */
    static List<JSONArray> await(String type, int n) throws Exception {
        Cache cache = AgentController.getInstance().getDataCache();
        long end = System.currentTimeMillis() + 5000;
        List<JSONArray> found = new ArrayList<>();
        while (true) {
            Object[] items;
            synchronized (cache) {
                items = cache.toArray();
            }
            found.clear();
            for (Object item : items) {
                JSONObject payload = (JSONObject) item;
                if (payload.has(type)) {
                    found.add(payload.getJSONArray(type));
                }
            }
            if (found.size() >= n || System.currentTimeMillis() > end) {
                return found;
            }
            Thread.sleep(20);
        }
    }
}
