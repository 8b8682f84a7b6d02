/*
 * Collects one app run's start and end times plus a list of behavior entries added one at a time.
 * It reports them as a three-slot array or a tab-separated log line. Both times stay 0 until set.
 */
package com.baidu.xray.agent.trace;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class AppSession implements Record {
    private long                appStartTime;
    private long                appEndTime;
    public LinkedList<List>     behaviors;

    public AppSession() {
        this.appStartTime = 0;
        this.appEndTime = 0;
        behaviors = new LinkedList<List>();
    }

    /**
     * Copies the times and builds a new list, so later adds or clears on either session leave the
     * other's list alone; the behavior entries themselves are shared, not copied.
     */
    public AppSession(AppSession appSession) {
        this.appStartTime = appSession.getAppStartTime();
        this.appEndTime = appSession.getAppEndTime();
        this.behaviors = new LinkedList<List>(appSession.getBehaviors());
    }

    public void setAppStartTime(long appStartTime) {
        this.appStartTime = appStartTime;
    }

    public void setAppEndTime(long appEndTime) {
        this.appEndTime = appEndTime;
    }

    @Override
    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();

        jsonArray.put(this.appStartTime);
        jsonArray.put(this.appEndTime);
        // The whole list occupies the third slot rather than being spread into the array.
        jsonArray.put(this.behaviors);

        return jsonArray;
    }

    @Override
    public String toLogString() {
        return "appStartTime = " + appStartTime +
                       "\t appEndTime = " + appEndTime +
                       "\t behavior = " + behaviors.toString();
    }

    public void addBehavior(List behavior) {
        behaviors.add(behavior);
    }

    public long getAppStartTime(){
        return appStartTime;
    }
    public long getAppEndTime(){
        return appEndTime;
    }
    public LinkedList<List> getBehaviors(){
        return behaviors;
    }

    public void clearBehaviors() {
        behaviors.clear();
    }
}
