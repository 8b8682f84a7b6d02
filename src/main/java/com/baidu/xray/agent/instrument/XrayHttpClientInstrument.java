/*
 * Wraps each HttpClient.execute overload so the request runs as usual after two steps. First,
 * dispatchHttpClientRequest, off the main thread, records the URL and times a DNS lookup of its
 * host; then setHttpClientCrossProcessHeader stamps two tracing headers onto the request. Each
 * wrapper creates a fresh TransactionState holding the thread id and start time. If execute
 * throws, httpClientError fills in the response time and error code and stores the state in
 * ApmDataCache under "er", and the original exception is rethrown through sneakyThrow. Successful
 * responses are returned as they are, and nothing about them is cached here.
 */
package com.baidu.xray.agent.instrument;

import android.os.Looper;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.cache.ErrorCodeHelper;
import com.baidu.xray.agent.cache.TransactionState;
import com.baidu.xray.agent.util.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.UUID;

public class XrayHttpClientInstrument {

    /**
     * Target-plus-request form. The seven other execute overloads follow the same steps and differ
     * only in which HttpClient.execute they forward to.
     */
    public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request)
    {
        TransactionState state = new TransactionState();
        // The same start time goes into the state, for the error path's response time, and into
        // the header value.
        long startTime = System.currentTimeMillis();
        state.setThreadId(Thread.currentThread().getId());
        state.setTimeStamp(startTime);
        // DNS timing has to happen before the header is written because its result is part of the
        // header value.
        int dns_cost = dispatchHttpClientRequest(request, state);
        try {
            setHttpClientCrossProcessHeader(request, startTime, dns_cost);
            return client.execute(target, request);
        }catch (ClientProtocolException e) {
            Logger.error("ClientProtocolException error!", e);
            httpClientError(state, e);
            // sneakyThrow throws the caught exception itself, and the throw keyword here only
            // satisfies the compiler, so the caller receives the original checked exception.
            throw sneakyThrow(e);
        }catch (IOException e) {
            Logger.error("IOException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }
    }

    public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request, HttpContext context)
    {
        TransactionState state = new TransactionState();
        long startTime = System.currentTimeMillis();
        state.setThreadId(Thread.currentThread().getId());
        state.setTimeStamp(startTime);
        int dns_cost = dispatchHttpClientRequest(request, state);
        try {
            setHttpClientCrossProcessHeader(request, startTime,dns_cost);
            return client.execute(target, request, context);
        }catch (ClientProtocolException e) {
            Logger.error("ClientProtocolException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }catch (IOException e) {
            Logger.error("IOException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request)
    {
        TransactionState state = new TransactionState();
        long startTime = System.currentTimeMillis();
        state.setThreadId(Thread.currentThread().getId());
        state.setTimeStamp(startTime);
        int dns_cost = dispatchHttpClientRequest(request, state);
        try {
            setHttpClientCrossProcessHeader(request, startTime, dns_cost);
            return client.execute(request);
        }catch (ClientProtocolException e) {
            Logger.error("ClientProtocolException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }catch (IOException e) {
            Logger.error("IOException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context)
    {
        TransactionState state = new TransactionState();
        long startTime = System.currentTimeMillis();
        state.setThreadId(Thread.currentThread().getId());
        state.setTimeStamp(startTime);
        int dns_cost = dispatchHttpClientRequest(request, state);
        try {
            setHttpClientCrossProcessHeader(request, startTime,dns_cost);
            return client.execute(request, context);
        }catch (ClientProtocolException e) {
            Logger.error("ClientProtocolException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }catch (IOException e) {
            Logger.error("IOException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }
    }

    /**
     * With a ResponseHandler, the handler runs inside client.execute, so an IOException it throws
     * is also caught and recorded as an error here.
     */
    public static <T> T execute(HttpClient client, HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
    {
        TransactionState state = new TransactionState();
        long startTime = System.currentTimeMillis();
        state.setThreadId(Thread.currentThread().getId());
        state.setTimeStamp(startTime);
        int dns_cost = dispatchHttpClientRequest(request, state);
        try {
            setHttpClientCrossProcessHeader(request, startTime, dns_cost);
            return client.execute(target, request, responseHandler);
        }catch (ClientProtocolException e) {
            Logger.error("ClientProtocolException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }catch (IOException e) {
            Logger.error("IOException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }
    }

    public static <T> T execute(HttpClient client, HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
    {
        TransactionState state = new TransactionState();
        long startTime = System.currentTimeMillis();
        state.setThreadId(Thread.currentThread().getId());
        state.setTimeStamp(startTime);
        int dns_cost = dispatchHttpClientRequest(request, state);
        try {
            setHttpClientCrossProcessHeader(request, startTime, dns_cost);
            return client.execute(target, request, responseHandler, context);
        }catch (ClientProtocolException e) {
            Logger.error("ClientProtocolException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }catch (IOException e) {
            Logger.error("IOException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }
    }

    public static <T> T execute(HttpClient client, HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
    {
        TransactionState state = new TransactionState();
        long startTime = System.currentTimeMillis();
        state.setThreadId(Thread.currentThread().getId());
        state.setTimeStamp(startTime);
        int dns_cost = dispatchHttpClientRequest(request, state);
        try {
            setHttpClientCrossProcessHeader(request, startTime, dns_cost);
            return client.execute(request, responseHandler);
        }catch (ClientProtocolException e) {
            Logger.error("ClientProtocolException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }catch (IOException e) {
            Logger.error("IOException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }
    }

    public static <T> T execute(HttpClient client, HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
    {
        TransactionState state = new TransactionState();
        long startTime = System.currentTimeMillis();
        state.setThreadId(Thread.currentThread().getId());
        state.setTimeStamp(startTime);
        int dns_cost = dispatchHttpClientRequest(request, state);
        try {
            setHttpClientCrossProcessHeader(request, startTime, dns_cost);
            return client.execute(request, responseHandler, context);
        }catch (ClientProtocolException e) {
            Logger.error("ClientProtocolException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }catch (IOException e) {
            Logger.error("IOException error!", e);
            httpClientError(state, e);
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the DNS lookup time in ms for the request's host, or 0 on the main thread, when the
     * host cannot be parsed, or when resolution fails. As side effects, it stores the absolute URL
     * in the state and the cost in ApmDataCache.dnsCostMap.
     */
    private static int dispatchHttpClientRequest(HttpRequest httpRequest, TransactionState state){
        // Returning before any parsing means main-thread calls record neither the URL nor a DNS
        // cost and do not block on a lookup here.
        if (Looper.getMainLooper() == Looper.myLooper()){
            return 0;
        }
        int dns_cost = 0;
        // When a request is passed with a separate HttpHost, the request line can hold only a path
        // such as "/index", which new URL rejects. hostName then stays null and the method returns
        // 0.
        String urlStr = httpRequest.getRequestLine().getUri();
        String hostName = null;
        try {
            URL url = new URL(urlStr);
            state.setUrl(url.toString());
            hostName = url.getHost();
        } catch (MalformedURLException e) {
            Logger.error("dispatchHttpClientRequest error!", e);
        }
        if (TextUtils.isEmpty(hostName)){
            return 0;
        }
        try {
            long dns_start = System.currentTimeMillis();
            InetAddress.getAllByName(hostName);
            long dns_end = System.currentTimeMillis();
            // For example, dns_start 5000 and dns_end 5042 give 42; this value replaces any
            // earlier entry for that host and is returned.
            dns_cost = (int)(dns_end - dns_start);
            ApmDataCache.dnsCostMap.put(hostName, dns_cost);
        } catch (UnknownHostException e) {
            Logger.error("dispatchHttpClientRequest error !" + " getByName the hostName is " + hostName, e);
            // An unresolvable host yields 0 and leaves dnsCostMap untouched; the request itself
            // still goes ahead.
            return 0;
        }
        return dns_cost;
    }

    /**
     * Response time is the current time minus the start stamp, so a start of 5000 and a failure at
     * 5300 give 300. ErrorCodeHelper then derives the error code from the exception.
     */
    private static void httpClientError(TransactionState state, Exception e) {
        if(state != null) {
            try {
                state.setResponseTimeFromLong(System.currentTimeMillis() - state.getTimeStamp());
                ErrorCodeHelper.applyErrorCode(state, e);
            } catch (Exception parseException) {
                ThrowableExtension.printStackTrace(parseException);
            }

            // save it!
            if(!state.isSaved()) {
                // The flag is set before inserting, so a given state is stored under "er" at most
                // once even if it reaches this method again.
                state.setSaved(true);
                state.setState(TransactionState.State.COMPLETE);
                ApmDataCache.insertCache(state, "er");
                Logger.debug("error 保存数据成功：\n" + state.toJsonArray().toString());
            }
        }
    }

    /**
     * Joins headers as "Name: value" lines, each ending in a newline, and skips null entries. A
     * null or empty array gives an empty string, and on an exception the text built so far is
     * returned.
     */
    private static String paramHeaders(Header[] headers) {
        StringBuilder sb = new StringBuilder();
        try {
            if(headers != null && headers.length > 0) {
                for(int i = 0; i < headers.length; i++) {
                    Header header = headers[i];
                    if(header == null) continue;
                    sb.append(header.getName()).append(": ").append(header.getValue()).append("\n");
                }
            }
        } catch(Exception e) {
            Logger.error("paramHeaders error!!", e);
        }
        return sb.toString();
    }

    /**
     * setHeader replaces any header of the same name, so a request executed twice carries only the
     * latest values; a null request is left alone.
     */
    private static void setHttpClientCrossProcessHeader(HttpRequest request, long start_time, int dns_cost) {
        if (null != request){
            // Each call generates a new random trace id, which is not stored in the
            // TransactionState.
            request.setHeader("XRAY-TRACEID", UUID.randomUUID().toString());
            // The value has the form "httpClient;<start ms>;<dns ms>", for example
            // "httpClient;5000;42"; a main-thread call sends 0 as the DNS cost.
            request.setHeader("XRAY-REQ-FUNC-ST-DNS", "httpClient;" + start_time + ";" + dns_cost);
        }
    }

    // Rethrows a checked exception unchanged without declaring it on the public methods.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so it cannot fail and thrown
        // propagates as it is; the method never returns normally.
        throw (T) thrown;
    }
}
