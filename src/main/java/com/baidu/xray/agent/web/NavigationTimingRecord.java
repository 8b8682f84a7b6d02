/*
 * Holds one page's navigation timing, reported by the probe script and parsed by CalledByWebview,
 * and flattens it into a positional JSON array. The timing fields use the names of the browser
 * Navigation Timing attributes and keep the values the page sent. The exceptions are responseEnd
 * and domContentLoadedEventEnd, which the parser may fill from other DOM timestamps. Fields never
 * set keep their defaults: 0 for numbers, null for uuid, url and title, and "" for appKey and
 * pageId.
 */
package com.baidu.xray.agent.web;

import com.baidu.xray.agent.trace.Record;

import org.json.JSONArray;

public class NavigationTimingRecord implements Record {
    private String uuid = null;
    /**
     * Set from System.currentTimeMillis when the report is parsed, not from the page's timing
     * data.
     */
    private long timestamp = 0;
    private String url = null;
    private String title = null;
    private long navigationStart = 0;
    private long redirectStart = 0;
    private long redirectEnd = 0;
    private long fetchStart = 0;
    private long domainLookupStart = 0;
    private long domainLookupEnd = 0;
    private long connectStart = 0;
    private long connectEnd = 0;
    private long secureConnectionStart = 0;
    private long requestStart = 0;
    private long responseStart = 0;
    /**
     * May hold a derived value: when the page sent 0 and responseStart is nonzero, CalledByWebview
     * puts in the first DOM timestamp later than responseStart.
     */
    private long responseEnd = 0;
    private long unloadEventStart = 0;
    private long unloadEventEnd = 0;
    private long domLoading = 0;
    private long domInteractive = 0;
    private long domContentLoadedEventStart = 0;
    /**
     * When the page sent 0, the parser stores domComplete here instead.
     */
    private long domContentLoadedEventEnd = 0;
    private long domComplete = 0;
    private long loadEventStart = 0;
    private long loadEventEnd = 0;

    /**
     * pageTime, scTime, scWidth and scHeight come from the page's pageTime, sc_time, sc_width and
     * sc_height keys; the two sizes are read as ints.
     */
    private long pageTime = 0;
    private long scTime = 0;
    private int scWidth = 0;
    private int scHeight = 0;

    private String appKey = "";
    /**
     * Copied from MonitorWebViewClient.pageId when the record is built; resource records built
     * while the same id is current carry the same value.
     */
    private String pageId = "";

    public void setNavigationStart(long navigationStart) {
        this.navigationStart = navigationStart;
    }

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

    public void setUnloadEventStart(long unloadEventStart) {
        this.unloadEventStart = unloadEventStart;
    }

    public void setUnloadEventEnd(long unloadEventEnd) {
        this.unloadEventEnd = unloadEventEnd;
    }

    public void setDomLoading(long domLoading) {
        this.domLoading = domLoading;
    }

    public void setDomInteractive(long domInteractive) {
        this.domInteractive = domInteractive;
    }

    public void setDomContentLoadedEventStart(long domContentLoadedEventStart) {
        this.domContentLoadedEventStart = domContentLoadedEventStart;
    }

    public void setDomContentLoadedEventEnd(long domContentLoadedEventEnd) {
        this.domContentLoadedEventEnd = domContentLoadedEventEnd;
    }

    public void setDomComplete(long domComplete) {
        this.domComplete = domComplete;
    }

    public void setLoadEventStart(long loadEventStart) {
        this.loadEventStart = loadEventStart;
    }

    public void setLoadEventEnd(long loadEventEnd) {
        this.loadEventEnd = loadEventEnd;
    }

    public void setPageTime(long pageTime) {
        this.pageTime = pageTime;
    }

    public void setScTime(long scTime) {
        this.scTime = scTime;
    }

    public void setScWidth(int scWidth) {
        this.scWidth = scWidth;
    }

    public void setScHeight(int scHeight) {
        this.scHeight = scHeight;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toLogString() {
        return null;
    }

    @Override
    public JSONArray toJsonArray() {
        // Thirty-one values by position: uuid at index 0, timestamp 1, url 2, title 3, the 21
        // timing fields from navigationStart at 4 to loadEventEnd at 24, then pageTime 25, scTime
        // 26, scWidth 27, scHeight 28, appKey 29 and pageId 30. The array has no keys, so adding
        // or moving a put shifts every later index.
        JSONArray ja = new JSONArray();
        ja.put(uuid);
        ja.put(timestamp);
        ja.put(url);
        ja.put(title);
        ja.put(navigationStart);
        ja.put(redirectStart);
        ja.put(redirectEnd);
        ja.put(fetchStart);
        ja.put(domainLookupStart);
        ja.put(domainLookupEnd);
        ja.put(connectStart);
        ja.put(connectEnd);
        ja.put(secureConnectionStart);
        ja.put(requestStart);
        ja.put(responseStart);
        ja.put(responseEnd);
        ja.put(unloadEventStart);
        ja.put(unloadEventEnd);
        ja.put(domLoading);
        ja.put(domInteractive);
        ja.put(domContentLoadedEventStart);
        ja.put(domContentLoadedEventEnd);
        ja.put(domComplete);
        ja.put(loadEventStart);
        ja.put(loadEventEnd);
        ja.put(pageTime);
        ja.put(scTime);
        ja.put(scWidth);
        ja.put(scHeight);
        ja.put(appKey);
        ja.put(pageId);
        return ja;
    }

}
