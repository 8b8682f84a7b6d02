package com.baidu.xray.agent.cache.wrapper;

import android.os.Looper;

import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.cache.ErrorCodeHelper;
import com.baidu.xray.agent.cache.TransactionState;
import com.baidu.xray.agent.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;

/**
 * Tracing shared by the two connection wrappers: trace headers once before the first connect, one
 * "er" record for the first IOException.
 */
class ConnectionTracer {
    private final HttpURLConnection connection;
    private final TransactionState state = new TransactionState();
    private boolean started = false;

    ConnectionTracer(HttpURLConnection connection) {
        this.connection = connection;
        state.setUrl(connection.getURL().toString());
    }

    /**
     * Called before every method that may connect; only the first call adds the headers. Off the
     * main thread the host lookup is timed as the DNS cost.
     */
    void beforeConnect() {
        // Getters call this every time; the flag keeps one start time and one set of headers per
        // connection.
        if (started) {
            return;
        }
        started = true;
        long start = System.currentTimeMillis();
        state.setTimeStamp(start);
        state.setThreadId(Thread.currentThread().getId());
        int dnsTime = 0;
        // On the main thread no lookup is made and 0 goes out as the DNS time.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            String host = connection.getURL().getHost();
            try {
                long dnsStart = System.currentTimeMillis();
                InetAddress.getAllByName(host);
                dnsTime = (int) (System.currentTimeMillis() - dnsStart);
                // One entry per host; a later lookup of the same host replaces it.
                ApmDataCache.dnsCostMap.put(host, dnsTime);
            } catch (Exception e) {
                // A failed lookup leaves dnsTime at 0 and the connection goes ahead.
                Logger.error("HttpURLConnection dns lookup error, host = " + host, e);
            }
        }
        try {
            ApmDataCache.addTraceHeaders(connection, start, "HttpURLConnection", dnsTime);
        } catch (IllegalStateException e) {
            // already connected: the request goes out without trace headers
            Logger.error("addTraceHeaders error!", e);
        }
    }

    /**
     * Saves the failure once as "er" and hands the exception back for rethrowing.
     */
    IOException onError(IOException e) {
        if (!state.isSaved()) {
            state.setResponseTimeFromLong(System.currentTimeMillis() - state.getTimeStamp());
            ErrorCodeHelper.applyErrorCode(state, e);
            // Set before inserting so that later failing calls on this connection add no second
            // record.
            state.setSaved(true);
            state.setState(TransactionState.State.COMPLETE);
            ApmDataCache.insertCache(state, "er");
        }
        // Returned so callers can write throw tracer.onError(e) and keep the original exception.
        return e;
    }
}
