package com.baidu.xray.agent.net;

import android.os.Build;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.harvest.AgentController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * What network runs see in the data cache: switches on, an API 26 device (ApmDataCache drops
 * "nt"/"er" from API 27), and the records of one type once ApmDataCache's writer has caught up.
 */
final class NetRecords {
    private NetRecords() {
    }

    static void setUp() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        XraySDK.getAgentConfig().setDebugMode(1);
        XraySDK.getAgentConfig().setNetworkEnabled(1);
        AgentController.getInstance().getDataCache().clear();
    }

    /** The records of the given type handed to the data cache so far, in order. */
    static List<JSONArray> of(String type) throws Exception {
        // An empty task waited on through the writer's executor. This relies on the writer running
        // tasks one at a time in submit order, so earlier records are in the cache once it
        // returns.
        ExecutorService writer = ReflectionHelpers.getStaticField(ApmDataCache.class, "executor");
        writer.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        List<JSONArray> out = new ArrayList<JSONArray>();
        // toArray gives a snapshot to loop over.
        for (Object entry : AgentController.getInstance().getDataCache().toArray()) {
            JSONObject json = (JSONObject) entry;
            if (json.has(type)) {
                out.add(json.getJSONArray(type));
            }
        }
        return out;
    }

    /** Bytes of an HTTP/1.x head as sent on the wire: start line, "Name: value" lines, blank line. */
    static int headBytes(String startLine, List<String[]> headers) {
        int n = startLine.length() + 2;
        for (String[] header : headers) {
            n += header[0].length() + 2 + header[1].length() + 2;
        }
        return n + 2;
    }
}
