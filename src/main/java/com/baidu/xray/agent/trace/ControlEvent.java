/*
 * Describes one control interaction on a page, with session id, time, duration, type, control id,
 * description and extra text. It renders this as an eight-slot array or a tab-separated log line.
 * The log line also pulls the cuid from the SDK's agent config and the tid from the DeviceInfo
 * singleton, so it needs both to be available.
 */
package com.baidu.xray.agent.trace;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.util.UrlUtils;

import org.json.JSONArray;

public class ControlEvent implements Record {

    /**
     * Static, so one value is shared by every instance.
     */
    public static String lastEvent;

    private String sessionId;
    private long   eventTime;
    private String page;
    private long   duration;
    private String eventType;
    private String controlId;
    private String description;
    private String extra;
    /**
     * Stored only; neither output includes it.
     */
    private int    index;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPage(String page) {
        this.page = page;
    }

    @Override
    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();

        jsonArray.put(this.sessionId);
        jsonArray.put(this.eventTime);
        jsonArray.put(this.page);
        jsonArray.put(this.duration);
        jsonArray.put(this.eventType);
        jsonArray.put(this.controlId);
        // extra comes before description here. The log line instead shows description as params
        // and drops duration, extra and sessionId.
        jsonArray.put(this.extra);
        jsonArray.put(this.description);

        return jsonArray;
    }

    @Override
    public String toLogString() {
        // Calling this can trigger DeviceInfo's one-time construction if nothing has asked for the
        // instance yet.
        return "cuid=" + XraySDK.getAgentConfig().getCuid() +
                       "\ttid=" + DeviceInfo.getInstance().getTid() +
                       "\teventTime=" + UrlUtils.formatTimestamp(eventTime) +
                       "\tactivity=" + page +
                       "\teventType=" + eventType +
                       "\tcontrolId=" + controlId +
                       "\tparams=" + description +
                       "\n";
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
