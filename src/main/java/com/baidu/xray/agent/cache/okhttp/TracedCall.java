/*
 * Wraps an OkHttp Call so each request carries trace headers and a failed request is recorded as
 * an er record. The constructor builds a copy of the client with a DNS timing interceptor and a
 * copy of the request with the headers. Every Call method forwards to the call made from them. One
 * TransactionState is shared with TracedCallback for enqueued calls, and its saved flag keeps a
 * failure from being stored twice; successful responses are not recorded here.
 */
package com.baidu.xray.agent.cache.okhttp;

import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.cache.ErrorCodeHelper;
import com.baidu.xray.agent.cache.TransactionState;
import com.baidu.xray.agent.util.Logger;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TracedCall implements Call{

    private Call delegate;
    private Request request;
    /**
     * The caller's client, without the added interceptor.
     */
    private OkHttpClient client;
    /**
     * Kept unmodified so clone can wrap it again with new headers.
     */
    private Request originalRequest;
    private TransactionState transactionState;

    public TracedCall(OkHttpClient client, Request request) {
        this.transactionState = new TransactionState();
        Logger.debug("^^ 注入Ok框架成功！");
        long st = System.currentTimeMillis();
        this.transactionState.setTimeStamp(st);
        this.client = client;
        this.originalRequest = request;
        DnsTimingInterceptor dnsTimingInterceptor = new DnsTimingInterceptor();
        // Only the parameter is reassigned to the new client, so the field keeps the caller's
        // client for clone.
        client = client.newBuilder().addInterceptor(dnsTimingInterceptor).build();
        // getDnsTime is read before any request runs, so the header carries the field's initial
        // value of 0; the measured time goes to dnsCostMap when the interceptor runs.
        this.request = this.buildRequest(request, st, dnsTimingInterceptor.getDnsTime());
        this.delegate = client.newCall(this.request);
    }

    private Request buildRequest(Request request, long st, int dnsTime) {
        // A null request gives a null request and leaves the URL unset.
        if (request == null) return null;
        this.transactionState.setUrl(request.url().url().toString());
        Request.Builder builder = request.newBuilder();
        builder.addHeader("XRAY-TRACEID", UUID.randomUUID().toString());
        //通知服务器 start_time,DNS
        builder.addHeader("XRAY-REQ-FUNC-ST-DNS", "okHttp" + ";" + st + ";" + dnsTime);
        return builder.build();
    }

    /**
     * Sets the response time to now minus the start time (start 1000 and end 1350 give 350), then
     * applies the error code and queues the state once.
     */
    private void recordFailure(Exception e) {
        long end = System.currentTimeMillis();
        this.transactionState.setResponseTimeFromLong(end - this.transactionState.getTimeStamp());
        ErrorCodeHelper.applyErrorCode(this.transactionState, e);
        if (!this.transactionState.isSaved()) {
            this.transactionState.setSaved(true);
            ApmDataCache.insertCache(this.transactionState, "er");
        }
    }

    public void cancel() {
        this.delegate.cancel();
    }

    public Call clone() {
        // A new traced call for the same client and request, with its own trace id and start time.
        return new TracedCall(this.client, this.originalRequest);
    }

    public void enqueue(Callback responseCallback) {
        // The start time is reset here so the response time counts from enqueue, not from
        // construction.
        this.transactionState.setTimeStamp(System.currentTimeMillis());
        delegate.enqueue(new TracedCallback(responseCallback, this.transactionState));
    }

    public Response execute() throws IOException {
        this.transactionState.setThreadId(Thread.currentThread().getId());
        this.transactionState.setTimeStamp(System.currentTimeMillis());
        try {
            return this.delegate.execute();
        } catch (IOException e) {
            this.recordFailure(e);
            throw e;
        }
    }

    public boolean isCanceled() {
        return this.delegate.isCanceled();
    }

    public boolean isExecuted() {
        return this.delegate.isExecuted();
    }

    /**
     * Returns the request with the trace headers added, not the one passed to the constructor.
     */
    public Request request() {
        return this.delegate.request();
    }
}
