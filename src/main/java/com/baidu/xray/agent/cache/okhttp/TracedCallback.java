/*
 * Forwards OkHttp callbacks to the caller's callback, first recording a failure into the
 * TransactionState shared with TracedCall; responses are passed on unrecorded.
 */
package com.baidu.xray.agent.cache.okhttp;

import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.cache.ErrorCodeHelper;
import com.baidu.xray.agent.cache.TransactionState;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class TracedCallback implements Callback {

    private Callback callback;
    private TransactionState state;

    public TracedCallback(Callback callback, TransactionState state) {
        this.state = state;
        this.callback = callback;
    }

    /**
     * Records the calling thread, the time since the state's start and the error code, and queues
     * the state as er unless it is already saved. Only then does it call the wrapped callback, so
     * the record is queued even if that callback throws.
     */
    public void onFailure(Call call, IOException e) {
        this.state.setThreadId(Thread.currentThread().getId());
        long end = System.currentTimeMillis();
        this.state.setResponseTimeFromLong(end - this.state.getTimeStamp());
        ErrorCodeHelper.applyErrorCode(this.state, e);
        if (!this.state.isSaved()) {
            this.state.setSaved(true);
            ApmDataCache.insertCache(this.state, "er");
        }

        this.callback.onFailure(call, e);
    }

    public void onResponse(Call call, Response response) throws IOException {
        this.callback.onResponse(call, response);
    }
}
