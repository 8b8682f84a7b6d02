/*
 * Turns MediaPlayer-style callbacks into playback events and passes them to VideoDataHandler,
 * either as simple events with a type, time and session id or as complex events wrapped with the
 * session's base info. One shared instance is reached through getInstance and lives until release
 * clears it. The expected flow is setDataSource to open a session and start timing, onPrepared to
 * report first-buffering time and the play settings, start, then pause, seek and buffering
 * callbacks, and end to report the accumulated play time with the stall list. The playerType field
 * records the last kind of event and lets onMediaInfo ignore buffering right after a seek or a new
 * data source.
 */
package com.baidu.xray.agent.playback;

import android.media.MediaPlayer;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.xray.agent.util.Logger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackTracker {
    /**
     * Created on the first getInstance call and cleared by release, so the next call starts with a
     * fresh session and an empty stall list.
     */
    private static PlaybackTracker instance = null;
    /**
     * 缓冲开始时间
     */
    private long bufferingStartMillis = 0;

    /**
     * playStartTime marks the start of the current timed stretch and is zero when none is running;
     * prepareStartTime is zero once first buffering has been reported; playInterval sums whole
     * seconds across stretches until end reports and clears it.
     */
    private long playStartTime = 0;
    private long prepareStartTime = 0;
    private int playInterval = 0;

    private Date bufferStartTime;

    private boolean stopped = true;

    /**
     * 播放器会话信息
     */
    private PlayerSession session;

    private String videoUrl = "";

    /**
     * Last-event code set by the report methods: 1 buffering start, 2 buffering end, 3 seek, 4
     * play, 5 first buffering end, 6 init, 7 pause.
     */
    private int playerType;

    /**
     * Collects one object per completed buffering stall; end serializes it and replaces it with an
     * empty array.
     */
    private JSONArray bufferRecords;

    private long bufferStartPosition = -1;

    private PlaybackTracker() {
        session = new PlayerSession();
        bufferRecords = new JSONArray();
    }

    private void reportFirstBufferingEnd(final int duration) {
        setPlayerType(5);
        JSONObject eventObj = new JSONObject();

        try {
            eventObj.put("time", System.currentTimeMillis());
            eventObj.put("duration", duration);
            sendComplexEvent("firstBufferingEnd", eventObj);
        } catch (Exception e) {
            Logger.error("firstBufferingEnd error!", e);
        }
    }

    private void reportPause(float position) {

        JSONObject eventObj = new JSONObject();
        try {
            eventObj.put("position", position);
            sendEvent("pause", eventObj);
        } catch (Exception e) {
            Logger.error("pause error!", e);
        }
    }

    /**
     * 发送简单事件
     */
    private void sendEvent(String type, JSONObject eventObj) throws JSONException {
        // Mutates the caller's object, adding the session id only when one exists, then passes it
        // on with the session's player type rather than this tracker's playerType field. JSON
        // errors propagate to the calling report method, which logs them.
        eventObj.put("type", type);
        eventObj.put("time", System.currentTimeMillis());
        if (!TextUtils.isEmpty(session.getSessionId())) {
            eventObj.put("session", session.getSessionId());
        }

        VideoDataHandler.handleVideoData(eventObj.toString(), session.getPlayerType());
    }

    /**
     * 发送复合事件
     */
    private void sendComplexEvent(String eventName, JSONObject eventInfo) {
        // baseInfo is the session's cached object, so it reflects the data source and config
        // current at call time.
        try {
            JSONObject eventJSON = new JSONObject();
            eventJSON.put("baseInfo", this.session.getBaseInfo());
            eventJSON.put("eventName", eventName);
            eventJSON.put("eventInfo", eventInfo);
            VideoDataHandler.handleEventInfo(eventJSON.toString(), this.session.getPlayerType());
        } catch (Exception e) {
            Logger.error("complexNameEvent error!", e);
        }
    }

    private void reportPlay(JSONObject eventObj) {
        setPlayerType(4);
        try {
            sendEvent("play", eventObj);
        } catch (Exception e) {
            Logger.error("play error!", e);
        }
    }

    private void reportSeek(JSONObject eventObj) {
        setPlayerType(3);
        try {
            sendEvent("seek", eventObj);
        } catch (Exception e) {
            Logger.error("end error!", e);
        }
    }

    public static PlaybackTracker getInstance() {
        if (null == instance) {
            instance = new PlaybackTracker();
        }

        return instance;
    }

    private void reportEnd(JSONObject eventObj) {
        try {
            sendEvent("end", eventObj);
        } catch (Exception e) {
            Logger.error("end error!", e);
        }
    }

    private void reportBufferingStart() {
        setPlayerType(1);
        JSONObject eventObj = new JSONObject();
        try {
            bufferingStartMillis = System.currentTimeMillis();
            eventObj.put("time", bufferingStartMillis);
            sendComplexEvent("bufferingStart", eventObj);
        } catch (Exception e) {
            Logger.error("onBufferingStart error!", e);
        }
    }

    private void reportBufferingEnd() {
        setPlayerType(2);
        JSONObject eventObj = new JSONObject();
        try {
            // A stray end with no recorded start is only warned about and sends nothing; otherwise
            // a start at 1000 ms and an end at 1750 ms report a duration of 750.
            if (bufferingStartMillis <= 0) {
                Logger.warn("onBufferingEnd error: need invoke onBufferingStart first.");
            } else {
                long endTime = System.currentTimeMillis();
                eventObj.put("time", endTime);
                eventObj.put("duration", endTime - bufferingStartMillis);
                bufferingStartMillis = 0;
                sendComplexEvent("bufferingEnd", eventObj);
            }
        } catch (Exception e) {
            Logger.error("onBufferingEnd error!", e);
        }
    }

    public void onNetworkSpeed(int speed) {
        JSONObject eventObj = new JSONObject();
        try {
            eventObj.put("time", System.currentTimeMillis());
            eventObj.put("speed", speed);
            sendComplexEvent("networkSpeed", eventObj);
        } catch (Exception e) {
            Logger.error("networkSpeed error!", e);
        }
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public void onPrepared(int videoWidth, int videoHeight, long duration, int decodeMode, float playbackRate, boolean enableLooping) {
        // Time from setDataSource to preparation is reported once, e.g. set at 2000 ms and
        // prepared at 2600 ms gives 600; zeroing prepareStartTime stops a second onPrepared from
        // reporting it again.
        if (prepareStartTime > 0) {
            reportFirstBufferingEnd((int) (System.currentTimeMillis() - prepareStartTime));
            prepareStartTime = 0;
        }

        try {
            JSONObject eventObj = new JSONObject();
            eventObj.put("videoUrl", videoUrl);
            eventObj.put("videoWidth", videoWidth);
            eventObj.put("videoHeight", videoHeight);
            // Player size and the cache-related settings are sent as fixed zeros or false; only
            // decodeMode, playbackRate and enableLooping come from the caller.
            eventObj.put("playerWidth", 0);
            eventObj.put("playerHeight", 0);
            eventObj.put("duration", duration);

            JSONObject settings = new JSONObject();
            settings.put("maxCacheSize", 0);
            settings.put("cachePauseTime", 0);
            settings.put("firstBufferingTime", 0);
            settings.put("toggleFrameChasing", false);
            settings.put("decodeMode", decodeMode);
            settings.put("playbackRate", playbackRate);
            settings.put("enableLooping", enableLooping);

            eventObj.put("settings", settings);
            reportPlay(eventObj);
        } catch (Exception e) {
            Logger.error("handleMessageOnPrepared error!", e);
        }
    }

    public void onErrorMessage(Message message) {
        if (message == null) {
            return;
        }

        Logger.info("error msg" + message.toString());
        JSONObject params = new JSONObject();
        JSONObject eventObj = new JSONObject();
        try {
            params.put("error", message.arg1);
            params.put("errorInfo", message.arg2);
            eventObj.put("time", System.currentTimeMillis());
            eventObj.put("detail", "what=" + message.what + ";extra=" + message.toString());

            // The simple error event is sent before playFail; if the first throws, playFail is
            // skipped.
            sendEvent("error", params);
            sendComplexEvent("playFail", eventObj);
        } catch (Exception e) {
            Logger.error("onPlayFail", e);
        }
    }

    public void setSessionConfig(String playerVersion, String decodeMode, String ak, int playerType) {
        if (null != session) {
            session.setConfig(playerVersion, decodeMode, ak, playerType);
        }
    }

    public void setDataSource(String url) {
        try {
            // initSession returns early for an empty url and keeps the previous session id, yet
            // the rest of this method still runs and sends init.
            session.initSession(url);
            this.videoUrl = url;
            // playStartTime feeds the accumulated play time, while prepareStartTime feeds the
            // first-buffering report in onPrepared.
            this.playStartTime = System.currentTimeMillis();
            this.prepareStartTime = System.currentTimeMillis();
            setPlayerType(6);
            JSONObject eventObj = new JSONObject();
            eventObj.put("videoUrl", url);
            sendEvent("init", eventObj);
        } catch (Exception e) {
            Logger.error("setDataSource error!", e);
        }
    }

    public void onPause(float position) {
        setPlayerType(7);

        // 距离开始播放或者保存记录的时间间隔
        if (playStartTime != 0) {
            // Closes the current stretch in whole seconds, e.g. started at 10,000 ms and paused at
            // 14,500 ms adds 4; zeroing playStartTime stops end from counting the same stretch
            // again, and start opens the next one.
            int shortInterval = (int) ((System.currentTimeMillis() - playStartTime) / 1000);
            playStartTime = 0;
            playInterval += shortInterval;
        }

        reportPause(position);
    }

    public void onError(int what, int extra) {
        Logger.info("error what = " + what + "; extra = " + extra);

        JSONObject params = new JSONObject();
        JSONObject eventObj = new JSONObject();
        try {
            params.put("error", what);
            params.put("errorInfo", extra);
            eventObj.put("time", System.currentTimeMillis());
            eventObj.put("detail", "what=" + what + ";extra=" + extra);

            sendEvent("error", params);
            sendComplexEvent("playFail", eventObj);
        } catch (Exception e) {
            Logger.error("onPlayFail", e);
        }
    }

    public void onMediaInfo(int what, long position) {
        Logger.info("mediaPlayInfo what = " + what);

        try {
            // While the last event is a seek (3) or a new data source (6), buffering callbacks are
            // dropped; a buffering end moves the state to 2, so later stalls are counted again.
            if (getPlayerType() == 3 || getPlayerType() == 6) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setPlayerType(2);
                }

                Logger.info("This video block is caused by seek. Dropped!");
                return;
            }

            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                bufferStartTime = new Date();
                bufferStartPosition = position;

                reportBufferingStart();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                reportBufferingEnd();

                // Without a remembered start, no stall record is added.
                if (bufferStartTime != null) {
                    Date bufferEndTime = new Date();
                    JSONObject bufferRecord = new JSONObject();
                    // Positions are divided by 1000 into floats, so 12500 becomes 12.5; timestamps
                    // stay in epoch milliseconds.
                    bufferRecord.put("startPosition", bufferStartPosition / 1000f);
                    bufferRecord.put("endPosition", position / 1000f);
                    bufferRecord.put("startTimestamp", bufferStartTime.getTime());
                    bufferRecord.put("endTimestamp", bufferEndTime.getTime());
                    bufferRecords.put(bufferRecord);
                    bufferStartTime = null;
                    bufferStartPosition = -1;
                }
            }
        } catch (Exception e) {
            Logger.error("buffer stat exception!", e);
        }
    }

    public void onSeekTo(long from, long to) {
        try {
            JSONObject params = new JSONObject();
            params.put("from", from);
            params.put("to", to);
            reportSeek(params);
        } catch (Exception e) {
            Logger.error("seekTo error!", e);
        }
    }

    public void release() {
        JSONObject eventObj = new JSONObject();
        try {
            sendEvent("dealloc", eventObj);
        } catch (Exception e) {
            Logger.error("relase error!", e);
        }

        // The next getInstance builds a new tracker, session and stall list.
        instance = null;
    }

    public int getPlayerType() {
        return this.playerType;
    }

    public void end() {
        // Repeated end calls without an intervening start report only once.
        if (stopped) {
            return;
        }

        stopped = true;

        try {
            // The list is taken and reset before sending, so each end reports only the stalls
            // since the previous end.
            String bufferArray = null;
            if (bufferRecords != null) {
                bufferArray = bufferRecords.toString();
                bufferRecords = new JSONArray();
            }

            // 距离开始播放或者保存记录的时间间隔
            if (playStartTime != 0) {
                int shortInterval = (int) (System.currentTimeMillis() - playStartTime) / 1000;
                playStartTime = 0;
                playInterval += shortInterval;
            }

            JSONObject eventObj = new JSONObject();
            eventObj.put("playInterval", playInterval);
            eventObj.put("buffering", new JSONArray(bufferArray));
            reportEnd(eventObj);

            playInterval = 0;
        } catch (Exception e) {
            Logger.error("end error!!", e);
        }
    }

    public void start() {
        stopped = false;

        // An already running stretch, such as one opened by setDataSource, is kept rather than
        // restarted, so time from data source to start is included.
        if (playStartTime == 0) {
            playStartTime = System.currentTimeMillis();
        }
    }
}
