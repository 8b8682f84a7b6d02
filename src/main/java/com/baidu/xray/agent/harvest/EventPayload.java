/*
 * Pairs an events array with an attributes array and serialises them into one JSON object, with
 * events always under "ev" and attributes under the key the caller gives.
 */
package com.baidu.xray.agent.harvest;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPayload {
    private JSONArray events;
    private JSONArray attributes;

    public EventPayload(JSONArray events, JSONArray attributes) {
        this.events = events;
        this.attributes = attributes;
    }

    /**
     * If key is "ev", the attributes replace the events.
     */
    public JSONObject toJson(String key) {
        JSONObject payLoad = new JSONObject();
        try {
            payLoad.put("ev", events);
            payLoad.put(key, attributes);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return payLoad;
    }
}
