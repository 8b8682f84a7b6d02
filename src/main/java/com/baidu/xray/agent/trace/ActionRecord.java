/*
 * Holds one action event's name, time, target, status, x and y coordinates, extra text and page,
 * filled through setters. It is sent only as an eight-slot positional array; toLogString returns
 * null, so it has no log form.
 */
package com.baidu.xray.agent.trace;

import org.json.JSONArray;

public class ActionRecord implements Record {

    private String eventName;
    private long   timestamp;
    private String target;
    private int    status;
    private long   touchX;
    private long   touchY;
    private String extra;
    private String page;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPage(String page) {
        this.page = page;
    }

    @Override
    public JSONArray toJsonArray() {
        // Slot order is fixed: name, time, target, status, x, y, extra, page. String fields never
        // set go in as null and numbers as 0.
        JSONArray jsonArray = new JSONArray();

        jsonArray.put(this.eventName);
        jsonArray.put(this.timestamp);
        jsonArray.put(this.target);
        jsonArray.put(this.status);
        jsonArray.put(this.touchX);
        jsonArray.put(this.touchY);
        jsonArray.put(this.extra);
        jsonArray.put(this.page);

        return jsonArray;
    }

    @Override
    public String toLogString() {
        return null;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setTouchX(long touchX) {
        this.touchX = touchX;
    }

    public void setTouchY(long touchY) {
        this.touchY = touchY;
    }
}
