package com.baidu.xray.agent.trace;

import org.json.JSONArray;

/**
 * User-level details sent as a positional array; debug comes last even though it is declared
 * before userName.
 */
public class UserInfo implements Record {

    private int       userType;
    private int       sessionCount;
    private JSONArray tags;
    private JSONArray ids;
    private String    appVersion;
    private String    osVersion;
    private boolean   debug;
    private String    userName;
    private String    network;

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    @Override
    public JSONArray toJsonArray() {
        // Order: type, session count, tags, ids, app version, os version, user name, network,
        // debug.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(this.userType);
        jsonArray.put(this.sessionCount);
        jsonArray.put(this.tags);
        jsonArray.put(this.ids);
        jsonArray.put(this.appVersion);
        jsonArray.put(this.osVersion);
        jsonArray.put(this.userName);
        jsonArray.put(this.network);
        jsonArray.put(this.debug);

        return jsonArray;
    }

    @Override
    public String toLogString() {
        // No log form for user info.
        return null;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setTags(JSONArray tags) {
        this.tags = tags;
    }

    public void setIds(JSONArray ids) {
        this.ids = ids;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
