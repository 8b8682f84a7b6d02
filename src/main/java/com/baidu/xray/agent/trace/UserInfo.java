/*
 * Holds per-user details filled through setters, including memory and storage as ready-made JSON
 * arrays, and emits them as a nine-slot positional array. toLogString returns null, so there is no
 * log form.
 */
package com.baidu.xray.agent.trace;

import org.json.JSONArray;

/**
 * User-level details sent as a positional array; inBackground comes last even though it is
 * declared before userName.
 */
public class UserInfo implements Record {

    /**
     * userType and sessionCount stay 0 and inBackground false until set.
     */
    private int       userType;
    private int       sessionCount;
    private JSONArray memory;
    private JSONArray storage;
    private String    networkType;
    private String    osVersion;
    private boolean   inBackground;
    private String    userName;
    private String    cuid;

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    @Override
    public JSONArray toJsonArray() {
        // Order: type, session count, memory, storage, network type, os version, user name, cuid,
        // in background.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(this.userType);
        jsonArray.put(this.sessionCount);
        // The memory and storage arrays are nested as single slots, not merged into this array;
        // unset ones, like unset strings, go in as null.
        jsonArray.put(this.memory);
        jsonArray.put(this.storage);
        jsonArray.put(this.networkType);
        jsonArray.put(this.osVersion);
        jsonArray.put(this.userName);
        jsonArray.put(this.cuid);
        jsonArray.put(this.inBackground);

        return jsonArray;
    }

    @Override
    public String toLogString() {
        return null;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setMemory(JSONArray memory) {
        this.memory = memory;
    }

    public void setStorage(JSONArray storage) {
        this.storage = storage;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
