/*
 * Holds the measurements for one network request: identity, endpoint, method, status, byte counts,
 * phase timings, request headers and free-form extras. Each new instance gets a random UUID trace
 * id and the id of the creating thread; the copy constructor then overwrites every field with the
 * source's values. Values are filled in through setters as the request progresses and read back
 * through getters. The first-package time is derived on demand from the request-end and
 * response-start timestamps, and toString prints every field.
 */
package com.baidu.xray.agent.socket;

import android.text.TextUtils;

import com.baidu.xray.agent.util.Logger;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transaction state
 */
public class TransactionState {
    /**
     * Only copied and printed here; nothing in this class sets it to true.
     */
    private boolean isSaved = false;

    /**
     * The default constructor replaces this empty value with a random UUID string.
     */
    private String traceId = ""; // 请求的id
    private long timeStamp = 0;
    private String scheme = ""; // http或https请求
    private String ip = "";
    private String host = "";
    private String path = "";
    /**
     * Defaults to 80 until setPort is called, so an unset port reads as 80 rather than 0.
     */
    private int port = 80; //端口号
    private long responseEndTime = 0; //服务端返回最后一个包的时间
    private int statusCode = 0; //http状态，如200
    private String requestMethod = ""; //请求方法，如get,post等
    private long bytesSent = 0; //发送字节大小
    private long bytesReceived = 0; //接受字节大小
    private String contentType = ""; //type的contentType
    private String appData = "";
    private String funcName = ""; //产生请求的方法
    private int isKeepAlive = 0; //是否keepalive
    /**
     * Headers use a concurrent map, but extras use a plain HashMap, so extras must not be written
     * from several threads at once.
     */
    public ConcurrentHashMap<String, String> requestHeaders = new ConcurrentHashMap<String, String>();
    public HashMap<String, Object> extras = new HashMap<String, Object>();
    private long threadId = 0;//产生请求的线程
    private int dnsTime = 0;
    private int tcpTime = 0; //tcp耗时ms
    private int sslTime = 0; //ssl握手耗时ms
    private long requestEndTime = 0, responseStartTime = 0;
    /**
     * Not set directly; getFirstPkgTime recomputes and stores it on every call.
     */
    private int firstPkgTime = 0; //服务器端处理时间，相应包的首包耗时ms
    /**
     * Only copied and printed; no method shown here changes it.
     */
    private boolean isRead = false;
    private int totalTime = 0; //总耗时ms

    /**
     * The thread id records the thread that constructs the state, which may differ from the thread
     * that later fills it in.
     */
    public TransactionState() {
        this.setTraceId(UUID.randomUUID().toString());
        this.setThreadId(Thread.currentThread().getId());
    }

    /**
     * Calls this() first, so a null source still yields a state with a fresh trace id and the
     * current thread id.
     */
    public TransactionState(TransactionState old) {
        this();
        if (old != null) {
            // If an exception is caught, the fields copied so far are kept.
            try {
                // Overwrites the UUID and, below, the thread id set by this(), so the copy keeps
                // the source's identity.
                this.traceId = old.traceId;
                this.isSaved = old.isSaved;
                this.timeStamp = old.timeStamp;
                this.scheme = old.scheme;
                this.ip = old.ip;
                this.host = old.host;
                this.port = old.port;
                this.path = old.path;
                this.responseEndTime = old.responseEndTime;
                this.statusCode = old.statusCode;
                this.requestMethod = old.requestMethod;
                this.bytesSent = old.bytesSent;
                this.bytesReceived = old.bytesReceived;
                this.contentType = old.contentType;
                this.appData = old.appData;
                this.funcName = old.funcName;
                this.threadId = old.threadId;
                this.dnsTime = old.dnsTime;
                this.tcpTime = old.tcpTime;
                this.sslTime = old.sslTime;
                this.requestEndTime = old.requestEndTime;
                this.responseStartTime = old.responseStartTime;
                this.firstPkgTime = old.firstPkgTime;
                this.isRead = old.isRead;
                this.isKeepAlive = old.isKeepAlive;
                this.totalTime = old.totalTime;
                // The maps are copied entry by entry, so later changes to the source's maps do not
                // show up here; the values themselves are shared.
                this.requestHeaders.putAll(old.requestHeaders);
                this.extras.putAll(old.extras);
            } catch (Exception ex) {
                // Any exception is logged, never thrown, so the caller always gets an object.
                Logger.error("contruct NBSTransactionState", ex);
            }
        }
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public void setTotalTime(int value) {
        totalTime = value;
    }

    public void setKeepAlive(int keepAlive) {
        this.isKeepAlive = keepAlive;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public void setDnsTime(int dnsTime) {
        this.dnsTime = dnsTime;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setTcpTime(int tcpTime) {
        this.tcpTime = tcpTime;
    }

    public void setResponseEndTime(long time) {
        responseEndTime = time;
    }

    public void setSslTime(int sslTime) {
        this.sslTime = sslTime;
    }

    public void setRequestEndTime(long time) {
        requestEndTime = time;
    }

    public void setResponseStartTime(long time) {
        responseStartTime = time;
    }

    public void setAppData(String appData) {
        this.appData = appData;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Adds to the existing headers rather than replacing them; a null argument makes putAll throw.
     */
    public void addRequestHeaders(ConcurrentHashMap<String, String> otherHeaders) {
        requestHeaders.putAll(otherHeaders);
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getDnsTime() {
        return dnsTime;
    }

    public int getKeepAlive() {
        return isKeepAlive;
    }

    /**
     * Returns the live map, so callers' changes alter this state's headers.
     */
    public ConcurrentHashMap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public String getAppData() {
        return appData;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getIp() {
        return ip;
    }


    public long getResponseEndTime() {
        return responseEndTime;
    }

    public long getThreadId() {
        return threadId;
    }

    public int getTcpTime() {
        return tcpTime;
    }

    public int getSslTime() {
        return sslTime;
    }

    public long getRequestEndTime() {
        return requestEndTime;
    }

    public String getFuncName() {
        return funcName;
    }

    public int getFirstPkgTime() {
        // Example: requestEndTime 1000 and responseStartTime 1250 give 250 ms; if the response
        // start is unset (0) the difference is negative and 0 is returned.
        firstPkgTime = (int) (responseStartTime - requestEndTime);
        return firstPkgTime > 0 ? firstPkgTime : 0;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public int getPort() {
        return port;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getScheme() {
        return scheme;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getUrl() {
        return scheme + host + path;
    }

    public void addRequestHeader(String key, String value) {
        // Null or empty keys and values are silently dropped, which also keeps nulls out of the
        // concurrent map, since it would reject them.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            requestHeaders.put(key, value);
        }
    }

    public void addExtra(String key, String value) {
        // Same filter as headers; although extras accepts Object values, this method only ever
        // stores non-empty strings.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            extras.put(key, value);
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        // Calls getFirstPkgTime, so printing also refreshes the stored firstPkgTime field.
        StringBuffer sb = new StringBuffer();
        sb.append("traceId").append(" = ").append(traceId).append("\n ")
                .append("threadId").append(" = ").append(threadId).append("\n ")
                .append("timeStamp").append(" = ").append(timeStamp).append("\n ")
                .append("scheme").append(" = ").append(scheme).append("\n ")
                .append("host").append(" = ").append(host).append("\n ")
                .append("port").append(" = ").append(port).append("\n ")
                .append("path").append(" = ").append(path).append("\n ")
                .append("ip").append(" = ").append(ip).append("\n ")
                .append("funcName").append(" = ").append(funcName).append("\n ")
                .append("requestEndTime").append(" = ").append(requestEndTime).append("\n ")
                .append("responseStartTime").append(" = ").append(responseStartTime).append("\n ")
                .append("statusCode").append(" = ").append(statusCode).append("\n ")
                .append("requestMethod").append(" = ").append(requestMethod).append("\n ")
                .append("firstPkgTime").append(" = ").append(getFirstPkgTime()).append("\n ")
                .append("responseEndTime").append(" = ").append(responseEndTime).append("\n ")
                .append("isKeepAlive").append(" = ").append(isKeepAlive).append("\n ")
                .append("dnsTime").append(" = ").append(getDnsTime()).append("\n ")
                .append("tcpTime").append(" = ").append(tcpTime).append("\n ")
                .append("sslTime").append(" = ").append(sslTime).append("\n ")
                .append("totalTime").append(" = ").append(totalTime).append("\n ")
                .append("bytesSent").append(" = ").append(bytesSent).append("\n ")
                .append("bytesReceived").append(" = ").append(bytesReceived).append("\n ")
                .append("contentType").append(" = ").append(contentType).append("\n ")
                .append("appData").append(" = ").append(appData).append("\n ")
                .append("isRead").append(" = ").append(isRead).append("\n ")
                .append("isSaved").append(" = ").append(isSaved);
        return sb.toString();
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }
}
