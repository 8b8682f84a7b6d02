/*
 * One row from the events or logs table. EventStore.readEntry fills it from cursor columns 0 to 2:
 * row id, event text and timestamp.
 */
package com.baidu.xray.agent.events;

public class EventEntry {
    private long rowId;
    private String event;
    public void setEvent(String event) {
        this.event = event;
    }

    private long timestamp;

    /**
     * @return id
     */
    public long getRowId() {
        return rowId;
    }

    /**
     * @return event
     */
    public String getEvent() {
        return event;
    }

    /**
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp
     *            时间戳
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @param rowId
     *            id
     */
    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

}
