/*
 * Receives performance and error reports that a page's probe script posts through the JavaScript
 * bridge, and turns them into records for the agent's cache. resback is the bridge entry and
 * passes the string to handleResource. handleResource rewrites escaped newlines with replaceData,
 * parses the JSON and filters on type, url and domain. It then dispatches on dataType to build
 * NavigationTimingRecord, ResourceTimingRecord or JsErrorRecord objects. Navigation and resource
 * records are stamped with the static MonitorWebViewClient.pageId as it stands when the callback
 * runs. Every failure inside handleResource is logged and swallowed, never thrown back to the
 * page.
 */
package com.baidu.xray.agent.web;

import android.webkit.JavascriptInterface;

import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.UrlUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalledByWebview {
    /**
     * Page title given at construction; it is copied into every navigation record but not into
     * resource or error records.
     */
    public String title = "";

    public CalledByWebview(String title) {
        this.title = title;
    }

    /**
     * Replaces the JSON escape "\\n" (a newline inside a string) with "<br>".
     *
     * @param data raw payload, may be null
     */
    private String replaceData(String data) {
        // Null input becomes an empty string, which is not valid JSON, so the parse in
        // handleResource fails and its outer catch logs the failure.
        String result = "";
        // Example: the text a, backslash, n, b comes out as a<br>b, so the parsed JSON string
        // holds the tag in place of a newline character.
        if (data != null) {
            // Turns the two-character escape backslash plus n into a line break tag; an escaped
            // backslash followed by n, and real newline characters, are left as they are.
            result = data.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\n", "$1<br>");
        }
        return result;
    }

    /**
     * Checks whether a resource name should be skipped.
     * 
     * @param name resource name
     * @return boolean true for empty names and for the probe script itself (apm.min.js)
     */
    private boolean checkName(String name) {
        // The test runs on the raw name before the query string is cut. So ".../apm.min.js?t=5" is
        // not skipped here and is later stored as ".../apm.min.js".
        if (name == null || name.equals("") || name.endsWith("apm.min.js")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param data
     *            JSON payload posted by the page probe script.
     */
    @JavascriptInterface
    public void resback(String data) {
        // Entry point for the page script: page JavaScript can reach this method only through the
        // @JavascriptInterface annotation, and WebView calls it on its own background thread, not
        // the UI thread.
        Logger.info("【resback】" + "WebView Resource -------- JS Callback Data : " + data);
        // The time taken by handleResource, including cache insertion, is measured in milliseconds
        // for the debug log only; it does not affect the data.
        long startTime = System.currentTimeMillis();
        handleResource(data);
        long stopTime = System.currentTimeMillis();
        Logger.debug("JSON解析 nav&res 信息耗时：" + (stopTime - startTime) + "ms");
    }

    /**
     * deal with NavigationTiming, ResourceTiming and JS error data
     *
     * @param data
     */
    private void handleResource(String data) {
        try {
            // The rewrite runs on the whole raw text before parsing, so every string value,
            // including error messages and stacks, carries <br> wherever it had an escaped
            // newline.
            data = replaceData(data);
            JSONObject json = new JSONObject(data);
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // ends processing silently.
            if (json.isNull("type")) {
                return;
            }
            String type = json.optString("type", null);
            // Only "xray_monitor" messages are handled; any other type is ignored without logging.
            if (type != null && type.equals("xray_monitor")) {
                String url = json.optString("url", "");
                String domain = json.optString("domain", "");
                String dataType = json.optString("dataType", "");
                // Example: a report from an about:blank frame, or one without a url, is dropped
                // before any record is built.
                if (url.equals("about:blank") || url.equals("")) {
                    return;
                }
                // When the payload has no domain, it is taken from the url through
                // UrlUtils.extractHost. The domain only serves to reject reports whose host comes
                // out empty, and it is stored in no record.
                if (domain.equals("")) {
                    if (!url.equals("")) {
                        domain = UrlUtils.extractHost(url);
                    } else {
                        return;
                    }
                }
                if (domain.equals("")) {
                    return;
                }
                // The three dataType checks are separate ifs, but dataType is one string, so at
                // most one branch matches; an unknown dataType produces nothing.
                if (dataType.equals("nav")) {
                    // 获取NavigationTiming里的数据
                    try {
                        // getJSONObject throws if payload is missing or is not an object, and the
                        // catch just below logs it; an empty object produces no record.
                        JSONObject nav = json.getJSONObject("payload");
                        if (nav.length() > 0) {
                            // uuid and timestamp belong to each record: a random id and the device
                            // clock at parse time, independent of the page's own timing values.
                            NavigationTimingRecord nd = new NavigationTimingRecord();
                            nd.setUuid(UUID.randomUUID().toString());
                            nd.setTimestamp(System.currentTimeMillis());
                            nd.setUrl(url);
                            nd.setTitle(title);
                            nd.setNavigationStart(nav.optLong("navigationStart", 0));
                            nd.setRedirectStart(nav.optLong("redirectStart", 0));
                            nd.setRedirectEnd(nav.optLong("redirectEnd", 0));
                            nd.setFetchStart(nav.optLong("fetchStart", 0));
                            nd.setDomainLookupStart(nav.optLong("domainLookupStart", 0));
                            nd.setDomainLookupEnd(nav.optLong("domainLookupEnd", 0));
                            nd.setConnectStart(nav.optLong("connectStart", 0));
                            nd.setConnectEnd(nav.optLong("connectEnd", 0));
                            nd.setSecureConnectionStart(nav.optLong("secureConnectionStart", 0));
                            nd.setRequestStart(nav.optLong("requestStart", 0));
                            // Missing timing keys default to 0, and optLong truncates fractional
                            // values, e.g. 1234.9 becomes 1234.
                            long responseStart = nav.optLong("responseStart", 0);
                            nd.setResponseStart(responseStart);
                            // A payload without "responseEnd" leaves this at 0, which triggers the
                            // fallback below.
                            long responseEnd = nav.optLong("responseEnd", 0);
                            nd.setUnloadEventStart(nav.optLong("unloadEventStart", 0));
                            nd.setUnloadEventEnd(nav.optLong("unloadEventEnd", 0));
                            long domLoading = nav.optLong("domLoading", 0);
                            nd.setDomLoading(domLoading);
                            long domInteractive = nav.optLong("domInteractive", 0);
                            nd.setDomInteractive(domInteractive);
                            long domContentLoadedStart = nav.optLong("domContentLoadedEventStart", 0);
                            nd.setDomContentLoadedEventStart(domContentLoadedStart);
                            long domContentLoadedEnd = nav.optLong("domContentLoadedEventEnd", 0);
                            long domComplete = nav.optLong("domComplete", 0);
                            nd.setDomComplete(domComplete);
                            nd.setLoadEventStart(nav.optLong("loadEventStart", 0));
                            nd.setLoadEventEnd(nav.optLong("loadEventEnd", 0));
                            // responseEnd missing: fall back to the first DOM timestamp after responseStart
                            if (responseEnd == 0 && responseStart != 0) {
                                if (domLoading > responseStart) {
                                    responseEnd = domLoading;
                                } else if (domInteractive > responseStart) {
                                    responseEnd = domInteractive;
                                } else if (domContentLoadedStart > responseStart) {
                                    responseEnd = domContentLoadedStart;
                                } else if (domContentLoadedEnd > responseStart) {
                                    responseEnd = domContentLoadedEnd;
                                } else if (domComplete > responseStart) {
                                    responseEnd = domComplete;
                                }
                            }
                            // This runs after the responseEnd fallback, which therefore saw the
                            // raw value. A missing domContentLoadedEventEnd is stored as
                            // domComplete, e.g. 0 and 900 gives 900.
                            domContentLoadedEnd = domContentLoadedEnd != 0 ? domContentLoadedEnd : domComplete;
                            nd.setResponseEnd(responseEnd);
                            nd.setDomContentLoadedEventEnd(domContentLoadedEnd);
                            nd.setPageTime(nav.optLong("pageTime", 0));

                            // The sc_time, sc_width and sc_height keys are copied as sent; they
                            // are logged below but not checked.
                            long sc_time = nav.optLong("sc_time", 0);
                            int sc_width = nav.optInt("sc_width", 0);
                            int sc_height = nav.optInt("sc_height", 0);

                            nd.setScTime(sc_time);
                            nd.setScWidth(sc_width);
                            nd.setScHeight(sc_height);

                            nd.setAppKey(AgentConstants.appKey);
                            // Reads the static id set by MonitorWebViewClient.onPageFinished at
                            // the moment of the call; before any page has finished, it is the
                            // empty string.
                            nd.setPageId(MonitorWebViewClient.pageId);

                            Logger.debug("屏幕相关！！！！！sc_time=" + sc_time + "; sc_width=" + sc_width
                                    + "; sc_height=" + sc_height);
                            // Navigation records are cached under "wv_nav"; resource and error
                            // records use "wv_res" and "wv_js".
                            ApmDataCache.insertCache(nd, "wv_nav");
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        Logger.error("WebView Resource Parse NavigationTiming Error : ", e);
                    }
                }

                if (dataType.equals("res")) {
                    // 获取Resource里的数据
                    try {
                        // Here the payload must be an array of entries. Each entry is handled in
                        // its own try below, so a malformed entry is logged and skipped while the
                        // rest are still cached.
                        JSONArray res = json.getJSONArray("payload");
                        if (res.length() > 0) {
                            for (int i = 0; i < res.length(); i++) {
                                try {
                                    JSONObject resource = res.getJSONObject(i);
                                    // The record is created before the name and duration checks,
                                    // so a skipped entry just leaves it unused. url is the page
                                    // address, while name is the resource's own address.
                                    ResourceTimingRecord nr = new ResourceTimingRecord();
                                    nr.setUuid(UUID.randomUUID().toString());
                                    nr.setTimestamp(System.currentTimeMillis());
                                    nr.setUrl(url);
                                    String name = resource.optString("name", "");
                                    if (checkName(name)) {
                                        continue;
                                    }
                                    if (name != null && name.contains("?")) {
                                        // 将url?后的东西截去
                                        name = name.substring(0, name.indexOf("?"));
                                    }
                                    nr.setName(name);
                                    nr.setConnectStart(resource.optLong("connectStart", 0));
                                    nr.setConnectEnd(resource.optLong("connectEnd", 0));
                                    nr.setDomainLookupStart(resource.optLong("domainLookupStart", 0));
                                    nr.setDomainLookupEnd(resource.optLong("domainLookupEnd", 0));
                                    // The check sees the value after optLong truncates it. So -0.5
                                    // becomes 0 and the entry is kept, while -1.5 becomes -1 and
                                    // the entry is dropped.
                                    long duration = resource.optLong("duration", 0);
                                    // skip entries with a negative duration
                                    if (duration < 0) {
                                        continue;
                                    }
                                    nr.setDuration(duration);
                                    nr.setEntryType(resource.optString("entryType", ""));
                                    nr.setFetchStart(resource.optLong("fetchStart", 0));
                                    nr.setInitiatorType(resource.optString("initiatorType", ""));
                                    nr.setRedirectStart(resource.optLong("redirectStart", 0));
                                    nr.setRedirectEnd(resource.optLong("redirectEnd", 0));
                                    nr.setRequestStart(resource.optLong("requestStart", 0));
                                    nr.setResponseStart(resource.optLong("responseStart", 0));
                                    nr.setResponseEnd(resource.optLong("responseEnd", 0));
                                    nr.setSecureConnectionStart(resource.optLong("secureConnectionStart", 0));
                                    nr.setStartTime(resource.optLong("startTime", 0));
                                    nr.setAppKey(AgentConstants.appKey);
                                    nr.setPageId(MonitorWebViewClient.pageId);

                                    ApmDataCache.insertCache(nr, "wv_res");
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                    Logger.error("WebView Resource Parse ResourceTiming Error : " + e.getMessage());
                                }

                            }
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        Logger.error("WebView Resource Parse resourceTiming Error : ", e);
                    }
                }

                if (dataType.equals("jserror")) {
                    // 获取error里数据
                    JSONArray jsErrors = json.getJSONArray("payload");
                    if (jsErrors.length() > 0) {
                        for (int i = 0; i < jsErrors.length(); i++) {
                            try {
                                JsErrorRecord errorRecord = new JsErrorRecord();
                                JSONObject info = jsErrors.getJSONObject(i);
                                errorRecord.setUuid(UUID.randomUUID().toString());
                                // time comes from the page's own report, unlike the timestamp of
                                // navigation and resource records, which is the device clock at
                                // parse time. A missing time is stored as 0.
                                long errorTime = info.optLong("time", 0);
                                Logger.debug("error 的时间是：" + errorTime);
                                errorRecord.setTime(errorTime);
                                errorRecord.setUrl(url);
                                String errorUrl = info.optString("url", "");
                                // An error without its own url is attributed to the page url, so
                                // resourceName is filled whenever the page url is.
                                if (errorUrl == null || errorUrl.length() == 0) {
                                    errorUrl = url;
                                }
                                errorRecord.setResourceName(errorUrl);
                                errorRecord.setMessage(info.optString("msg", ""));
                                errorRecord.setLine(info.optInt("line", 0));
                                errorRecord.setColumn(info.optInt("column", 0));
                                errorRecord.setType(info.optString("type", ""));
                                errorRecord.setStack(info.optString("stack", ""));
                                // Error records are tagged "wv_js" and, unlike the other two
                                // kinds, carry no appKey or pageId.
                                ApmDataCache.insertCache(errorRecord, "wv_js");
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                                Logger.error("WebView Parse Error info : " + e.getMessage());
                            }

                        }
                    }
                }
            }

        } catch (Exception e) {
            // Catches JSON syntax errors and any other failure in the whole pass. The record being
            // built is lost, but records already cached earlier in the same call stay.
            ThrowableExtension.printStackTrace(e);
            Logger.error("WebView Resource Parse Error : " + e.getMessage());
        }
    }

}
