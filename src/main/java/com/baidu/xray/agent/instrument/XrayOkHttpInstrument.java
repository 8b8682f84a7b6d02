/*
 * OkHttp hooks in which header writing and reading pass straight through to the codec and
 * requestBodyEnd does nothing. newCall gives OkHttpClient factories a TracedCall wrapper and falls
 * back to the client's own call if the wrapper cannot be built. Other factories get their normal
 * call.
 */
package com.baidu.xray.agent.instrument;

import com.baidu.xray.agent.cache.okhttp.TracedCall;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpCodec;

public class XrayOkHttpInstrument {
    public static void writeRequestHeaders(HttpCodec httpStream, Request request, Interceptor.Chain chain, int timeoutMillis) throws IOException {
        httpStream.writeRequestHeaders(request);
    }

    public static void requestBodyEnd(Interceptor.Chain chain, int timeoutMillis){

    }

    public static Response.Builder readResponseHeaders(HttpCodec httpStream, boolean expectContinue, Interceptor.Chain chain, int timeoutMillis) throws IOException {
        return httpStream.readResponseHeaders(expectContinue);
    }

    public static Call newCall(Call.Factory factory, Request request) {
        // Only OkHttpClient factories are wrapped; any other Call.Factory is left untouched.
        if(factory instanceof OkHttpClient) {
            return newCall((OkHttpClient) factory, request);
        } else {
            return factory.newCall(request);
        }
    }

    public static Call newCall(OkHttpClient client, Request request) {
        try {
            // If the TracedCall constructor throws, the trace is printed and a plain call is
            // returned, so the request still goes ahead.
            return new TracedCall(client, request);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return client.newCall(request);
        }
    }
}
