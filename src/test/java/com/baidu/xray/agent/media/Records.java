package com.baidu.xray.agent.media;

import static org.junit.Assert.fail;

import com.baidu.xray.agent.AgentConfig2;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.collector.AppInfo;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.util.Cache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Reads the records that ApmDataCache's writer thread puts into the data cache. */
final class Records {
    private Records() {
    }

    static void enable() {
        // the part of XraySDK.start that the records' page payload reads
        AppInfo.init(RuntimeEnvironment.getApplication());
        AgentConfig2 config = XraySDK.getAgentConfig();
        config.setDebugMode(1);
        config.setVideoEnabled(1);
        config.setWebViewEnabled(1);
        AgentController.getInstance().getDataCache().clear();
    }

    static List<JSONArray> of(String type) {
        Cache cache = AgentController.getInstance().getDataCache();
        List<Object> copy;
        // Copied under the cache's own lock so the loop below reads a snapshot while the writer
        // thread may still be adding entries.
        synchronized (cache) {
            copy = new ArrayList<Object>(cache);
        }
        List<JSONArray> out = new ArrayList<JSONArray>();
        for (Object entry : copy) {
            // Every entry must be a JSONObject, or the cast throws; entries without this type, or
            // where it is not an array, are skipped.
            JSONArray record = ((JSONObject) entry).optJSONArray(type);
            if (record != null) {
                out.add(record);
            }
        }
        return out;
    }

    /** The writer keeps order, so once the record with this slot value is in, all before it are. */
    static List<JSONArray> until(String type, int slot, String value) throws InterruptedException {
        // Polls every 20 ms for up to 5 s. The last scan can run just past the deadline before
        // fail stops the loop.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            List<JSONArray> records = of(type);
            for (JSONArray record : records) {
                // A record too short for the slot reads as "", so it never matches a non-empty
                // value.
                if (value.equals(record.optString(slot))) {
                    return records;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                fail("no " + type + " record with " + value + " in " + records);
            }
            Thread.sleep(20);
        }
    }

    /** The vd record kinds (slot 2) in arrival order, leaving out the timer's networkSpeed. */
    static List<String> kinds(List<JSONArray> vd) {
        List<String> out = new ArrayList<String>();
        for (JSONArray record : vd) {
            if (!record.optString(2).equals("networkSpeed")) {
                out.add(record.optString(2));
            }
        }
        return out;
    }

    static JSONArray first(List<JSONArray> records, String kind) {
        for (JSONArray record : records) {
            if (record.optString(2).equals(kind)) {
                return record;
            }
        }
        // Unreachable, since fail throws, but the compiler still needs a return.
        fail("no " + kind + " in " + records);
        return null;
    }
}
