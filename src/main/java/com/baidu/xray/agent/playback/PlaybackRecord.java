/*
 * Holds one video playback event as a flat set of fields that VideoDataHandler fills through
 * setters and then hands to the cache. toJsonArray flattens every field into a fixed positional
 * array, and toLogString gives the same fields as key=value text. Numbers start at -1 and strings
 * at empty, so a field that no setter touched stays recognisable as unset.
 */
package com.baidu.xray.agent.playback;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.baidu.xray.agent.trace.Record;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackRecord implements Record {

    /**
     * Each instance gets its own random UUID when it is constructed, so two records built from the
     * same event still have distinct ids.
     */
    private String recordId = UUID.randomUUID().toString();

    private String sessionId = "";

    private String type = "";

    /**
     * The -1 defaults here and below mark a value the event did not supply; for example, a seek
     * record sets from and to but leaves duration at -1.
     */
    private long timestamp = -1;

    private String videoUrl = "";

    private float position = -1;

    private long from = -1;

    private long to = -1;

    /**
     * 视频播放总时长
     */
    private long duration = -1;

    /**
     * 解析实际总播放时间
     */
    private int playInterval = -1;

    private int networkSpeed = -1;

    /**
     * These three may stay null; both output methods then write an empty string in their place.
     */
    private JSONObject eventObj = null;

    private JSONObject baseObj = null;

    private JSONArray bufferArray = null;

    /**
     * Unlike the other numbers this defaults to 0, and both VideoDataHandler methods set it from
     * the player type passed in.
     */
    private int playerType = 0;

    @Override
    public JSONArray toJsonArray() {
        // The values carry no keys, so each one is identified only by its index; reordering these
        // calls changes what every later index holds.
        JSONArray jsonArray = new JSONArray();

        try {
            jsonArray.put(recordId);
            jsonArray.put(sessionId);
            jsonArray.put(type);
            jsonArray.put(timestamp);
            jsonArray.put(videoUrl);
            // position goes through put(double), which throws JSONException for NaN or infinity;
            // the catch then returns the array filled only up to that point.
            jsonArray.put(position);
            jsonArray.put(from);
            jsonArray.put(to);
            jsonArray.put(duration);
            jsonArray.put(playInterval);
            jsonArray.put(networkSpeed);
            // Nested JSON is stored as its text rather than as a nested object, so a reader must
            // parse these entries again.
            jsonArray.put(eventObj == null ? "" : eventObj.toString());
            jsonArray.put(baseObj == null ? "" : baseObj.toString());
            jsonArray.put(bufferArray == null ? "" : bufferArray.toString());
            jsonArray.put(playerType);
            jsonArray.put(null);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return jsonArray;
    }

    @Override
    public String toLogString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("recordId=").append(recordId);
        stringBuilder.append("; sessionId=").append(sessionId);
        stringBuilder.append("; type=").append(type);
        stringBuilder.append("; timestamp=").append(timestamp);
        stringBuilder.append("; videoUrl=").append(videoUrl);
        stringBuilder.append("; position=").append(position);
        stringBuilder.append("; from=").append(from);
        stringBuilder.append("; to=").append(to);
        stringBuilder.append("; duration=").append(duration);
        stringBuilder.append("; playInterval=").append(playInterval);
        stringBuilder.append("; networkSpeed=").append(networkSpeed);
        stringBuilder.append("; eventObj=").append(eventObj == null ? "" : eventObj.toString());
        stringBuilder.append("; baseObj=").append(baseObj == null ? "" : baseObj.toString());
        stringBuilder.append("; bufferArray=").append(bufferArray == null ? "" : bufferArray.toString());
        stringBuilder.append("; playerType=").append(playerType);
        stringBuilder.append("; playerType=").append(playerType);

        return stringBuilder.toString();
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public void setTo(long to) {
        this.to = to;
    }

    public void setPlayInterval(int playInterval) {
        this.playInterval = playInterval;
    }

    public void setNetworkSpeed(int networkSpeed) {
        this.networkSpeed = networkSpeed;
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public void setEventObj(JSONObject eventObj) {
        this.eventObj = eventObj;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setBaseObj(JSONObject baseObj) {
        this.baseObj = baseObj;
    }

    public void setBufferArray(JSONArray bufferArray) {
        this.bufferArray = bufferArray;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPosition(float position) {
        this.position = position;
    }
}
