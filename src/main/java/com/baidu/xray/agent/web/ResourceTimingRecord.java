/*
 * Holds one entry of a page's resource timing list, as parsed by CalledByWebview, and flattens it
 * into a positional JSON array. Entries with an empty name, a name ending in the probe script's
 * file name, or a negative duration never become records. The name has its query string removed
 * before it is set here.
 */
package com.baidu.xray.agent.web;

import com.baidu.xray.agent.trace.Record;

import org.json.JSONArray;

public class ResourceTimingRecord implements Record {

    private String uuid = null;
    /**
     * Set from the device clock when the entry is parsed; startTime and the other timings are the
     * page's own values.
     */
    private long timestamp = 0;
    /**
     * The page that loaded the resource; name holds the resource's own address.
     */
    private String url = null;
    private String name = null;
    private long connectStart = 0;
    private long connectEnd = 0;
    private long domainLookupStart = 0;
    private long domainLookupEnd = 0;
    /**
     * Never negative once set by the parser, which skips entries whose duration is negative after
     * truncation to a whole number.
     */
    private long duration = 0;
    private String entryType = null;
    private long fetchStart = 0;
    private String initiatorType = null;
    private long redirectStart = 0;
    private long redirectEnd = 0;
    private long requestStart = 0;
    private long responseStart = 0;
    private long responseEnd = 0;
    private long secureConnectionStart = 0;
    private long startTime = 0;

    private String appKey = "";
    private String pageId = "";

    public void setRedirectStart(long redirectStart) {
        this.redirectStart = redirectStart;
    }

    public void setRedirectEnd(long redirectEnd) {
        this.redirectEnd = redirectEnd;
    }

    public void setFetchStart(long fetchStart) {
        this.fetchStart = fetchStart;
    }

    public void setDomainLookupStart(long domainLookupStart) {
        this.domainLookupStart = domainLookupStart;
    }

    public void setDomainLookupEnd(long domainLookupEnd) {
        this.domainLookupEnd = domainLookupEnd;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public void setConnectEnd(long connectEnd) {
        this.connectEnd = connectEnd;
    }

    public void setSecureConnectionStart(long secureConnectionStart) {
        this.secureConnectionStart = secureConnectionStart;
    }

    public void setRequestStart(long requestStart) {
        this.requestStart = requestStart;
    }

    public void setResponseStart(long responseStart) {
        this.responseStart = responseStart;
    }

    public void setResponseEnd(long responseEnd) {
        this.responseEnd = responseEnd;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }

    public void setInitiatorType(String initiatorType) {
        this.initiatorType = initiatorType;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toLogString() {
        return null;
    }

    @Override
    public JSONArray toJsonArray() {
        // Twenty-one values by position: uuid 0, timestamp 1, url 2, name 3, connectStart 4,
        // connectEnd 5, domainLookupStart 6, domainLookupEnd 7, duration 8, entryType 9, then
        // fetchStart through startTime at 10 to 18, appKey 19 and pageId 20. Here the connect
        // fields come before the DNS fields, the reverse of the navigation record, so the two
        // layouts need separate index maps.
        JSONArray ja = new JSONArray();
        ja.put(uuid);
        ja.put(timestamp);
        ja.put(url);
        ja.put(name);
        ja.put(connectStart);
        ja.put(connectEnd);
        ja.put(domainLookupStart);
        ja.put(domainLookupEnd);
        ja.put(duration);
        ja.put(entryType);
        ja.put(fetchStart);
        ja.put(initiatorType);
        ja.put(redirectStart);
        ja.put(redirectEnd);
        ja.put(requestStart);
        ja.put(responseStart);
        ja.put(responseEnd);
        ja.put(secureConnectionStart);
        ja.put(startTime);
        ja.put(appKey);
        ja.put(pageId);
        return ja;
    }

}
