/*
 * Holds per-playback identity and configuration: a session id generated for each new video url,
 * plus player version, decode mode, access key and player type set through setConfig. getBaseInfo
 * builds the url, id and env object once and caches it; setConfig and initSession drop that cache,
 * so the next call rebuilds it with current values.
 */
package com.baidu.xray.agent.playback;

import android.text.TextUtils;

import com.baidu.xray.agent.util.Logger;

import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class PlayerSession {

    private String videoUrl = null;

    private String sessionId = null;

    /**
     * These defaults are used until setConfig replaces them.
     */
    private String playerVersion = "1.0";

    private String decodeMode = "hw";

    private String accessKey = "";

    private JSONObject baseInfo;

    private int playerType = 0;

    public PlayerSession() {

    }

    private String randomLetters(int count) {
        String baseStr = "abcdefghijklmnopqrstuvwxyz";
        Random random = new Random();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            int number = random.nextInt(26);
            stringBuffer.append(baseStr.charAt(number));
        }

        return stringBuffer.toString();
    }

    /**
     * Concatenates epoch milliseconds, eight random lowercase letters and a 36-character UUID
     * string, so a 13-digit time gives a 57-character id.
     */
    private String generateSessionId() {
        StringBuilder sb = new StringBuilder();
        sb.append(System.currentTimeMillis())
                .append(randomLetters(8))
                .append(UUID.randomUUID().toString());
        return sb.toString();
    }

    /**
     * 设置配置信息
     */
    public void setConfig(String playerVersion, String decodeMode, String ak, int playerType) {
        // Clearing baseInfo makes getBaseInfo rebuild it with the new env values.
        this.playerVersion = playerVersion;
        this.decodeMode = decodeMode;
        this.accessKey = ak;
        this.baseInfo = null;
        this.playerType = playerType;
    }

    /**
     * 初始化session信息，包括：sessionId、baseInfo
     * @param url 播放地址
     */
    public void initSession(String url) {
        // An empty or null url leaves the current url, session id and cached base info unchanged.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        this.videoUrl = url;
        this.sessionId = generateSessionId();
        Logger.info("initPlayerInfo, current sessionId:" + this.sessionId);
        this.baseInfo = null;
    }

    public int getPlayerType() {
        return this.playerType;
    }

    public JSONObject getBaseInfo() {
        // Built lazily; if a put fails, the partly filled object is still cached and returned.
        if (this.baseInfo == null) {
            this.baseInfo = new JSONObject();

            try {
                this.baseInfo.put("url", this.videoUrl);
                this.baseInfo.put("vvid", this.sessionId);
                JSONObject envObj = new JSONObject();
                envObj.put("playerVersion", this.playerVersion);
                envObj.put("decodeMode", this.decodeMode);
                envObj.put("ak", this.accessKey);

                this.baseInfo.put("env", envObj);
            } catch (Exception e) {
                Logger.error("getBaseInfo error!", e);
            }
        }

        return this.baseInfo;
    }

    public String getSessionId() {
        return sessionId;
    }
}
