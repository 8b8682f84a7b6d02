/*
 * Pairs a timestamp with event text for the log only: toJsonArray returns null, and toLogString
 * writes one formatted-time line ending in a newline.
 */
package com.baidu.xray.agent.trace;

import com.baidu.xray.agent.util.UrlUtils;

import org.json.JSONArray;

public class EventRecord implements Record {
    private long   timestamp;
    private String event;

    public EventRecord(long timestamp, String event) {
        this.timestamp = timestamp;
        this.event = event;
    }

    @Override
    public JSONArray toJsonArray() {
        return null;
    }

    @Override
    public String toLogString() {
        return "time=" + UrlUtils.formatTimestamp(timestamp) + ", event=" + event + "\n";
    }
}
