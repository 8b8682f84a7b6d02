/*
 * Holds one measured network request and renders it as a positional JSON array or a log line. It
 * carries timings, sizes, status and request header text, plus an error code with stack text for
 * failures. It is filled either through its setters or in one pass from a socket-level transaction
 * by the copying constructor. The errorCode field picks the output shape: 0 means success, and any
 * other value switches both toJsonArray and toLogString to the failure layout. Methods are stored
 * as small integer codes by setRequestMethod and turned back into names only for the log line.
 */
package com.baidu.xray.agent.cache;

import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.trace.Record;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.UrlUtils;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class TransactionState implements Record {
    
    public enum State {
        READY, SEND, COMPLETE
    }
    
    /**
     * Random per instance; the copying constructor replaces it with the socket transaction's id.
     */
    private String                     traceId          = UUID.randomUUID().toString();
    private long                       threadId         = 0;
    private long                       timestamp;
    private String                     url              = "";
    /**
     * Code written by setRequestMethod: 1 GET, 2 POST, 3 PUT, 4 HEAD, 5 OPTIONS, 6 PATCH, 7
     * anything else; 0 until set.
     */
    private int                        httpMethod;
    /**
     * Stored as an int; setResponseTimeFromLong narrows a long into it.
     */
    private int                        responseTime;
    private long                       dnsTime;
    private long                       tcpTime;
    private long                       sslTime;
    private long                       firstPackageTime;
    private int                        statusCode;
    private long                       bytesSent;
    private long                       bytesReceived;
    /**
     * READY after the no-arg constructor; otherwise changed only by setState and shown only in
     * toString.
     */
    private State                      state;
    /**
     * Flag for callers through isSaved and setSaved; neither output carries it.
     */
    private boolean                    isSaved          = false;
    /**
     * Starts as "nt" and is read only by toString; see setErrorCode for when it changes.
     */
    private String                     type             = "nt";
    /**
     * 0 selects the success layout in toJsonArray and toLogString; ErrorCodeHelper writes negative
     * codes, with -1 for unknown or null exceptions.
     */
    private int                        errorCode        = 0;
    private String                     curPage          = AgentConstants.DEFAULT_PAGE;
    private String                     funcName         = "HTTP";
    /**
     * Kept as this placeholder text unless setStack is called, so a failure recorded without a
     * stack still reports text.
     */
    private String                     stack            = "unknown error!";
    private String                     reqHeader        = "";
    private String                     reqData          = "";
    private String                     respData         = "";
    private int                        keepAlive        = 0;
    private int                        port;
    
    /**
     * Only this constructor sets state to READY.
     */
    public TransactionState() {
        state = State.READY;
    }
    
    /**
     * Copies the socket-level measurements field by field. curPage is reset to the default page
     * and state is left null. Request method and headers go through their converting setters, so a
     * null method string throws here.
     */
    public TransactionState(final com.baidu.xray.agent.socket.TransactionState socketTransaction) {
        setTraceId(socketTransaction.getTraceId());
        setThreadId(socketTransaction.getThreadId());
        setTcpTime(socketTransaction.getTcpTime());
        setSslTime(socketTransaction.getSslTime());
        setFirstPackageTime(socketTransaction.getFirstPkgTime());
        setUrl(socketTransaction.getUrl());
        setTimeStamp(socketTransaction.getTimeStamp());
        setResponseTime(socketTransaction.getTotalTime());
        setBytesSent(socketTransaction.getBytesSent());
        setBytesReceived(socketTransaction.getBytesReceived());
        setFuncName(socketTransaction.getFuncName());
        setStatusCode(socketTransaction.getStatusCode());
        setDnsTime(socketTransaction.getDnsTime());
        setRequestMethod(socketTransaction.getRequestMethod());
        setCurPage(AgentConstants.DEFAULT_PAGE);
        setKeepAlive(socketTransaction.getKeepAlive());
        setPort(socketTransaction.getPort());
        setReqHeaders(socketTransaction.getRequestHeaders());
    }
    
    private void setHttpMethod(int httpMethod) {
        this.httpMethod = httpMethod;
    }
    
    private void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }
    
    /**
     * Reverse of setRequestMethod, used for the log line. Codes outside 1 to 6, such as 7 for an
     * unlisted method or 0 when never set, print as "N/A".
     */
    private String methodName(int methodCode) {
        String methodNameString = "N/A";
        switch (methodCode) {
            case 1:
                methodNameString = "GET";
                break;
            case 4:
                methodNameString = "HEAD";
                break;
            case 2:
                methodNameString = "POST";
                break;
            case 3:
                methodNameString = "PUT";
                break;
            case 6:
                methodNameString = "PATCH";
                break;
            case 5:
                methodNameString = "OPTIONS";
                break;
            default:
                break;
        }
        return methodNameString;
    }
    
    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }
    
    public void setCurPage(String curPage) {
        this.curPage = curPage;
    }
    
    public void setTcpTime(long tcpTime) {
        this.tcpTime = tcpTime;
    }
    
    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }
    
    @Override
    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        // successful requests and failed ones are reported in different layouts
        if (errorCode == 0) {
            // Success layout: 16 values followed by three null placeholders, 19 slots in all. The
            // array is positional, so reordering or dropping a slot changes what each index means.
            jsonArray.put(traceId);
            jsonArray.put(timestamp);
            jsonArray.put(url);
            jsonArray.put(httpMethod);
            jsonArray.put(responseTime);
            jsonArray.put(statusCode);
            jsonArray.put(bytesSent);
            jsonArray.put(bytesReceived);
            jsonArray.put(curPage);
            jsonArray.put(funcName);
            jsonArray.put(dnsTime);
            jsonArray.put(tcpTime);
            jsonArray.put(sslTime);
            jsonArray.put(firstPackageTime);
            jsonArray.put(keepAlive);
            jsonArray.put(reqHeader);
            jsonArray.put((String) null);
            jsonArray.put((String) null);
            jsonArray.put((String) null);
        } else {
            // Failure layout: 8 slots, with responseTime fourth and errorCode, stack, header and
            // request data after it. Method, status and sizes are not sent.
            jsonArray.put(traceId);
            jsonArray.put(timestamp);
            jsonArray.put(url);
            jsonArray.put(responseTime);
            jsonArray.put(errorCode);
            jsonArray.put(stack);
            jsonArray.put(reqHeader);
            jsonArray.put(reqData);
        }
        return jsonArray;
    }
    
    public void setSslTime(long sslTime) {
        this.sslTime = sslTime;
    }
    
    @Override
    public String toLogString() {
        StringBuilder builder = new StringBuilder();
        // cost is responseTime, the request's duration in ms.
        builder.append("time=").append(UrlUtils.formatTimestamp(timestamp)).append(", url=").append(url).append(", method=").append(methodName(httpMethod))
                                                                                                             .append(", cost=").append(responseTime)
                                                                                                             .append(", dns=").append(dnsTime)
                                                                                                             .append(", tcp=").append(tcpTime)
                                                                                                             .append(", ssl=").append(sslTime)
                                                                                                             .append(", first package=")
                                                                                                             .append(getFirstPackageTime())
                                                                                                             .append(", header=").append(reqHeader)
                                                                                                             .append(", request=").append(reqData);
                                                                                                             
        // The common prefix is written for every record; only the tail differs. A success adds
        // status, sizes and response data, and a failure adds the code and stack. The trailing
        // newline lets records be appended one after another.
        if (errorCode == 0) {
            builder.append(", statusCode=").append(statusCode)
                   .append(", sentBytes=").append(bytesSent)
                   .append(", receivedBytes=").append(bytesReceived)
                   .append(", response=").append(respData);
        } else {
            builder.append(", errorCode=").append(errorCode)
                   .append(", stack=").append(stack);
        }
        builder.append("\n");
        
        return builder.toString();
        
    }
    
    public void setFirstPackageTime(long firstPackageTime) {
        this.firstPackageTime = firstPackageTime;
    }
    
    /**
     * Any value, even 0, also marks type as "er"; only a nonzero value moves the record to the
     * failure layout.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        type = "er";
    }
    
    /**
     * Narrows with a plain int cast, which does not throw; a value above Integer.MAX_VALUE wraps,
     * for example 2147483648 becomes -2147483648.
     */
    public void setResponseTimeFromLong(final long responseTime) {
        try {
            setResponseTime((int) responseTime);
        } catch (Exception e) {
            Logger.e("setResponseTime error!!", e);
        }
    }
    
    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }
    
    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }
    
    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }
    
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
    
    public void setStack(String stack) {
        this.stack = stack;
    }
    
    public void setReqHeader(String reqHeader) {
        this.reqHeader = reqHeader;
        Logger.d("设置请求头信息 : " + reqHeader);
    }
    
    /**
     * Case-insensitive: "get" and "GET" both give 1, and an unlisted method like "DELETE" gives 7.
     * The method must not be null, since toUpperCase is called on it.
     */
    public void setRequestMethod(String method) {
        if (method.toUpperCase().equals("POST"))
            setHttpMethod(2);
        else if (method.toUpperCase().equals("GET"))
            setHttpMethod(1);
        else if (method.toUpperCase().equals("PUT"))
            setHttpMethod(3);
        else if (method.toUpperCase().equals("HEAD"))
            setHttpMethod(4);
        else if (method.toUpperCase().equals("OPTIONS"))
            setHttpMethod(5);
        else if (method.toUpperCase().equals("PATCH"))
            setHttpMethod(6);
        else
            setHttpMethod(7);
    }
    
    public void setTimeStamp(long timeStamp) {
        this.timestamp = timeStamp;
    }
    
    public void setState(State state) {
        this.state = state;
    }
    
    public void setReqHeaders(final ConcurrentHashMap<String, String> headers) {
        try {
            if (headers == null || headers.size() == 0)
                return;
            StringBuilder sBuilder = new StringBuilder();
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                sBuilder.append(key).append(": ").append(value).append("\n");
            }
            setReqHeader(sBuilder.toString());
        } catch (Exception exception) {
            Logger.e("setReqHeader error!!", exception);
        }
    }
    
    public boolean isSaved() {
        return isSaved;
    }
    
    public long getTcpTime() {
        return tcpTime;
    }
    
    public long getSslTime() {
        return sslTime;
    }
    
    public long getFirstPackageTime() {
        return firstPackageTime;
    }
    
    public int getResponseTime() {
        return responseTime;
    }
    
    public int getPort() {
        return port;
    }
    
    public long getTimeStamp() {
        return timestamp;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setSaved(boolean isSaved) {
        this.isSaved = isSaved;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * Dumps every field, including state, type, threadId, isSaved and port, which neither the
     * array nor the log line carry.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TransactionState{")
               .append("traceID='").append(traceId)
               .append("', threadId=").append(threadId)
               .append(", timeStamp=").append(timestamp)
               .append(", url='").append(url)
               .append("', httpMethod=").append(httpMethod)
               .append(", responseTime=").append(responseTime)
               .append(", dnsTime=").append(dnsTime)
               .append(", tcpHandShakeTime=").append(tcpTime)
               .append(", sslHandShakeTime=").append(sslTime)
               .append(", firstPackageTime=").append(firstPackageTime)
               .append(", statusCode=").append(statusCode)
               .append(", bytesSend=").append(bytesSent)
               .append(", bytesReceived=").append(bytesReceived)
               .append(", state=").append(state)
               .append(", isSaved=").append(isSaved)
               .append(", TYPE='").append(type).append('\'')
               .append(", errorCode=").append(errorCode)
               .append(", curPage='").append(curPage).append('\'')
               .append(", funcName='").append(funcName).append('\'')
               .append(", stack='").append(stack).append('\'')
               .append(", reqHeader='").append(reqHeader).append('\'')
               .append(", reqData='").append(reqData).append('\'')
               .append(", respData='").append(respData).append('\'')
               .append(", isKeepAlive=").append(keepAlive)
               .append(", port=").append(port)
               .append('}');
        return builder.toString();
    }
    
    /**
     * Also logs the value at debug level; threadId appears only in toString.
     */
    public void setThreadId(long threadId) {
        Logger.d("此处设置当前threadId = " + threadId);
        this.threadId = threadId;
    }
    
}
