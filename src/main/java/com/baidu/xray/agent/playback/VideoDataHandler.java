/*
 * Parses JSON text from PlaybackTracker into PlaybackRecord objects and stores each one in
 * ApmDataCache under the key "vd". handleVideoData reads simple events keyed by type, while
 * handleEventInfo reads complex events carrying baseInfo, eventName and eventInfo. Each copies the
 * common fields first and then the fields its event needs. Both ignore empty input but cache the
 * record even when parsing fails partway, keeping whatever fields were set plus the -1 and empty
 * defaults.
 */
package com.baidu.xray.agent.playback;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoDataHandler {

    public static void handleVideoData(String videoData, int playerType) {
        if (!TextUtils.isEmpty(videoData)) {
            Logger.info("\u539f\u59cb\u6570\u636e\uff1a\n" + videoData);
            PlaybackRecord playbackRecord = new PlaybackRecord();
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(videoData);
                // optString and optLong return an empty string and 0 for missing keys, so an event
                // without a session yields an empty session id rather than null.
                String type = jsonObject.optString("type");
                long timestamp = jsonObject.optLong("time");
                String sessionId = jsonObject.optString("session");
                Logger.info("\u89c6\u9891\u6570\u636e\u7c7b\u578b type : " + type);
                playbackRecord.setType(type);
                playbackRecord.setTimestamp(timestamp);
                playbackRecord.setSessionId(sessionId);
                playbackRecord.setPlayerType(playerType);

                // dealloc and any type not listed here keep only the common fields.
                if (type.equals("error")) {
                    int error = jsonObject.optInt("error");
                    int errorInfo = jsonObject.optInt("errorInfo");
                    JSONObject eventObj = new JSONObject();
                    eventObj.put("error", error);
                    eventObj.put("errorInfo", errorInfo);
                    playbackRecord.setEventObj(eventObj);
                } else if (type.equals("end")) {
                    int playInterval = jsonObject.optInt("playInterval");
                    JSONArray bufferArray = jsonObject.optJSONArray("buffering");
                    playbackRecord.setPlayInterval(playInterval);
                    playbackRecord.setBufferArray(bufferArray);
                } else if (type.equals("init")) {
                    String videoUrl = jsonObject.optString("videoUrl");
                    playbackRecord.setVideoUrl(videoUrl);
                } else if (type.equals("pause")) {
                    // The raw value is reparsed from its text, so it works whether it is stored as
                    // a number or a string; non-numeric text throws NumberFormatException, which
                    // is caught below, and position stays -1.
                    Object position = jsonObject.opt("position");
                    if (position != null) {
                        playbackRecord.setPosition(Float.parseFloat(position.toString()));
                    }
                } else if (type.equals("play")) {
                    long duration = jsonObject.optLong("duration");
                    String videoUrl = jsonObject.optString("videoUrl");
                    JSONObject settings = jsonObject.optJSONObject("settings");
                    playbackRecord.setDuration(duration);
                    playbackRecord.setVideoUrl(videoUrl);
                    if (settings != null) {
                        // The video and player dimensions are merged into settings, which then
                        // becomes baseObj; when settings is absent, the dimensions are not
                        // recorded.
                        settings.put("videoWidth", jsonObject.optInt("videoWidth"));
                        settings.put("videoHeight", jsonObject.optInt("videoHeight"));
                        settings.put("playerWidth", jsonObject.optInt("playerWidth"));
                        settings.put("playerHeight", jsonObject.optInt("playerHeight"));
                        playbackRecord.setBaseObj(settings);
                    }
                } else if (type.equals("seek")) {
                    long from = jsonObject.optLong("from");
                    long to = jsonObject.optLong("to");
                    playbackRecord.setFrom(from);
                    playbackRecord.setTo(to);
                } else if (type.equals("dealloc")) {
                    Logger.info("dealloc\u7c7b\u578b\uff0c\u91ca\u653e\u64ad\u653e\u5668\u8d44\u6e90\uff0c\u65e0\u9700\u989d\u5916\u5904\u7406\uff01");
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            // Runs after the try, so a record is cached even when the text was not valid JSON; in
            // that case only its recordId differs from the defaults.
            ApmDataCache.insertCache(playbackRecord, "vd");
        }
    }

    /**
     * 解析复合事件数据并缓存
     */
    public static void handleEventInfo(String eventInfo, int playerType) {
        if (!TextUtils.isEmpty(eventInfo)) {
            Logger.info("\u539f\u59cb\u6570\u636e\uff1a\n" + eventInfo);
            PlaybackRecord playbackRecord = new PlaybackRecord();
            playbackRecord.setPlayerType(playerType);
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(eventInfo);
                String eventName = jsonObject.optString("eventName");
                Logger.info("\u89c6\u9891\u6570\u636e\u7c7b\u578b eventName : " + eventName);
                playbackRecord.setType(eventName);

                // These keys match what PlayerSession.getBaseInfo builds: url, vvid as the session
                // id, and env holding version, decode mode and access key.
                JSONObject baseInfoObj = jsonObject.optJSONObject("baseInfo");
                if (baseInfoObj != null) {
                    String videoUrl = baseInfoObj.optString("url");
                    playbackRecord.setVideoUrl(videoUrl);
                    String sessionId = baseInfoObj.optString("vvid");
                    playbackRecord.setSessionId(sessionId);
                    JSONObject envObj = baseInfoObj.optJSONObject("env");
                    if (envObj != null) {
                        playbackRecord.setBaseObj(envObj);
                    }
                }

                JSONObject eventInfoObj = jsonObject.optJSONObject("eventInfo");
                // The timestamp and per-event fields come only from eventInfo; without it the
                // record keeps timestamp -1.
                if (eventInfoObj != null) {
                    long timestamp = eventInfoObj.optLong("time");
                    playbackRecord.setTimestamp(timestamp);
                    // Both bufferingEnd and firstBufferingEnd store their measured wait in
                    // duration, so a 750 ms stall gives duration 750.
                    if (eventName.equals("bufferingEnd")) {
                        long duration = eventInfoObj.optLong("duration");
                        playbackRecord.setDuration(duration);
                    } else if (eventName.equals("playFail")) {
                        String detail = eventInfoObj.optString("detail");
                        JSONObject eventObj = new JSONObject();
                        eventObj.put("detail", detail);
                        playbackRecord.setEventObj(eventObj);
                    } else if (eventName.equals("networkSpeed")) {
                        int networkSpeed = eventInfoObj.optInt("speed");
                        playbackRecord.setNetworkSpeed(networkSpeed);
                    } else if (eventName.equals("firstBufferingEnd")) {
                        long duration = eventInfoObj.optLong("duration");
                        playbackRecord.setDuration(duration);
                    } else if (eventName.equals("updateCdn")) {
                        String cdnIp = eventInfoObj.optString("cdnIp");
                        JSONObject eventObj = new JSONObject();
                        eventObj.put("cdnIp", cdnIp);
                        playbackRecord.setEventObj(eventObj);
                    } else if (eventName.equals("bufferingStart")) {
                        Logger.info("bufferingStart\u7c7b\u578b\uff0c\u65e0\u9700\u989d\u5916\u5904\u7406\uff01");
                    } else if (eventName.equals("keepPlaying")) {
                        Logger.info("keepPlaying\u7c7b\u578b\uff0c\u65e0\u9700\u989d\u5916\u5904\u7406\uff01");
                    }
                }
            } catch (JSONException e) {
                Logger.error("eventInfoTransform error1!", e);
            } catch (Exception e) {
                Logger.error("eventInfoTransform error2!", e);
            }

            // Unlike in handleVideoData, playerType was set before parsing, so even a record from
            // unreadable text carries it.
            ApmDataCache.insertCache(playbackRecord, "vd");
        }
    }
}
