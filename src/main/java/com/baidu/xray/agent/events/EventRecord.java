/*
 * Record whose data is sent out as a positional JSON array rather than keyed fields. Each setter
 * fills one slot, and unset string fields stay null while numbers stay 0. Consumers depend on the
 * element order in toJsonArray, so adding or moving a field shifts every later position. There is
 * no text form: toLogString returns null.
 */
package com.baidu.xray.agent.events;

import com.baidu.xray.agent.trace.Record;
import com.baidu.xray.agent.util.Logger;

import org.json.JSONArray;

/**
 * @Description 事件数据对象
 */
public class EventRecord implements Record {
    private String recordId = null;
    private long timestamp = 0;
    private String dataType = null;

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    private String detail = null;
    private long cost = 0;
    private String extra = null;
    private long total = 0;
    private long threadId = 0;
    private String sql = null;

    /**
     * 构造函数(default)
     */
    public EventRecord() {
    }

    /**
     * Element order: recordId, timestamp, dataType, detail, cost, extra, total, threadId, then the
     * constant, then sql.
     */
    @Override
    public JSONArray toJsonArray() {
        JSONArray data = new JSONArray();
        data.put(recordId);
        data.put(timestamp);
        data.put(dataType);
        data.put(detail);
        data.put(cost);
        data.put(extra);
        data.put(total);
        data.put(threadId);
        // A constant 1 always sits between threadId and sql in the array.
        data.put(1);
        data.put(sql);
        return data;
    }

    /**
     * @param detail
     *            详情
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Callers that ask for a log string get null.
     */
    @Override
    public String toLogString() {
        return null;
    }

    /**
     * @param sql
     *            sql语句
     */
    public void setSql(String sql) {
        // Each SQL string set here is also written to the info log.
        this.sql = sql;
        Logger.info("sqlLite : " + sql);
    }

    /**
     * @return cost
     */
    public long getCost() {
        return this.cost;
    }

    /**
     * @param recordId
     *            recordId
     */
    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * @param timestamp
     *            timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @param cost
     *            cost
     */
    public void setCost(long cost) {
        this.cost = cost;
    }

    /**
     * @param total
     *            total
     */
    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * @param threadId
     *            threadId
     */
    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }
}
