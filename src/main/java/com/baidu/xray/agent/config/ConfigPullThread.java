/*
 * Fetches the remote configuration over HTTP on its own thread and passes the retData object to
 * apply, which writes each present key into the shared AgentConfig2 from XraySDK. A failure before
 * apply, from a non-200 status to unparsable JSON, is logged and leaves every setting untouched.
 * apply is public and static, so other JSON can be applied the same way, given a Context for the
 * prefs write.
 */
package com.baidu.xray.agent.config;

import android.content.Context;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.AgentConfig2;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.harvest.DataUploader;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.PrefsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls the agent configuration once: GET {serverUrl}/api/mobile/config?appKey=..&appVN=..,
 * reply {"code":0,"retData":{...}}. Each key present in retData goes to its AgentConfig2 setter;
 * allowLogRetrieval goes to AgentConfig, and qapm_battery is kept in prefs "qapm_info" for the
 * next start. Keys that are absent leave their setting as it is.
 */
public class ConfigPullThread extends Thread {
    /**
     * All three fields are captured at construction and only read later on the pulling thread.
     */
    private final String appKey;
    private final String appVersion;
    private final Context context;

    public ConfigPullThread(String appKey, String appVersion, Context context) {
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // String.valueOf turns a null appKey or appVersion into "null" instead of failing in
            // URLEncoder.
            String url = AgentConfig.serverUrl + "/api/mobile/config?appKey="
                    + URLEncoder.encode(String.valueOf(appKey), "UTF-8")
                    + "&appVN=" + URLEncoder.encode(String.valueOf(appVersion), "UTF-8");
            Logger.debug("Pull config from " + url);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // Connecting and reading each time out after 8 seconds, so a silent server ends the
            // thread instead of holding it.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", String.valueOf(appKey));
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn("Pull config failed! ResponseCode == " + conn.getResponseCode());
                conn.disconnect();
                return;
            }
            StringBuilder response = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            // readLine drops line breaks, so the reply is joined into one line; the JSON parser
            // does not need them.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            conn.disconnect();
            JSONObject reply = new JSONObject(response.toString());
            // A missing code reads as -1 and so counts as refused, the same as any non-zero code.
            if (reply.optInt("code", -1) != 0 || !reply.has("retData")) {
                Logger.warn("Pull config refused: " + response);
                return;
            }
            apply(reply.getJSONObject("retData"), context);
        } catch (Exception e) {
            Logger.logException("Pull config error!", e);
        }
    }

    /**
     * Applies one pulled configuration. A changed interval restarts a running harvest with it.
     */
    public static void apply(JSONObject c, Context context) throws JSONException {
        // Every key is optional. A value of the wrong type makes the getter throw JSONException,
        // which stops apply at that key; keys handled before it stay applied.
        AgentConfig2 config = XraySDK.getAgentConfig();
        if (c.has("debug")) config.setDebugMode(c.getInt("debug"));
        if (c.has("log")) config.setLogEnabled(c.getInt("log"));
        if (c.has("network")) config.setNetworkEnabled(c.getInt("network"));
        if (c.has("webView")) config.setWebViewEnabled(c.getInt("webView"));
        if (c.has("ir")) config.setIrEnabled(c.getInt("ir"));
        if (c.has("bp")) config.setBpEnabled(c.getInt("bp"));
        if (c.has("sq")) config.setSqEnabled(c.getInt("sq"));
        if (c.has("video")) config.setVideoEnabled(c.getInt("video"));
        if (c.has("minSqCount")) config.setMinSqCount(c.getLong("minSqCount"));
        if (c.has("urlFilterPattern")) config.setUrlFilterPattern(c.getString("urlFilterPattern"));
        if (c.has("matchedUrlAllowed")) config.setMatchedUrlAllowed(c.getInt("matchedUrlAllowed"));
        // A new list is built from the array each time and handed to setUrlBlacklist. An empty
        // array gives an empty list.
        if (c.has("urlBlacklist")) {
            JSONArray hosts = c.getJSONArray("urlBlacklist");
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < hosts.length(); i++) {
                list.add(hosts.getString(i));
            }
            config.setUrlBlacklist(list);
        }
        if (c.has("nativeCrash")) config.setNativeCrashEnabled(c.getInt("nativeCrash"));
        if (c.has("anr")) config.setAnrEnabled(c.getInt("anr"));
        if (c.has("block")) config.setBlockEnabled(c.getInt("block"));
        if (c.has("privacy")) config.setPrivacyEnabled(c.getInt("privacy"));
        if (c.has("collectScreenshot")) config.setCollectScreenshot(c.getInt("collectScreenshot"));
        if (c.has("collectUserBehavior")) config.setCollectUserBehavior(c.getInt("collectUserBehavior"));
        if (c.has("uploadOnlyWifi")) config.setUploadOnlyWifi(c.getInt("uploadOnlyWifi"));
        if (c.has("online")) config.setOnline(c.getInt("online"));
        if (c.has("strategy")) config.setStrategy(c.getInt("strategy"));
        if (c.has("behaviorRecordLimit")) config.setBehaviorRecordLimit(c.getInt("behaviorRecordLimit"));
        if (c.has("customKey")) config.setCustomKey(c.getString("customKey"));
        if (c.has("customValue")) config.setCustomValue(c.getString("customValue"));
        // A positive period (hours) turns log recording on, 0 turns it off.
        if (c.has("anrPeriod")) config.setAnrPeriod(c.getInt("anrPeriod"));
        // This switch is kept on AgentConfig, not AgentConfig2. Any non-zero value turns it on.
        if (c.has("allowLogRetrieval")) AgentConfig.allowLogRetrieval = c.getInt("allowLogRetrieval") != 0;
        // Stored for a later start rather than applied to any setting now.
        if (c.has("qapm_battery")) {
            PrefsUtil.getPreferences(context, "qapm_info").edit()
                    .putInt("qapm_battery", c.getInt("qapm_battery")).apply();
        }
        // Only a positive interval that differs from the current one is taken, so 0, negatives and
        // repeats change nothing. For example, with the current value 60, a pulled 120 is set and
        // restarts the uploader, while a pulled 60 does nothing.
        if (c.has("interval") && c.getInt("interval") > 0 && c.getInt("interval") != config.getInterval()) {
            config.setInterval(c.getInt("interval"));
            DataUploader uploader = DataUploader.getInstance();
            // Only a running uploader is stopped and started again, so it picks up the new
            // interval at once; an absent or stopped one is left alone.
            if (uploader != null && uploader.isRunning()) {
                uploader.stop();
                uploader.start();
            }
        }
        Logger.info("Config applied: " + c);
    }
}
