/*
 * Times a blocking DNS lookup of each request's host before passing the request on, and stores the
 * result in milliseconds both in this instance and in ApmDataCache.dnsCostMap under the host name.
 */
package com.baidu.xray.agent.cache.okhttp;

import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.util.Logger;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DnsTimingInterceptor implements Interceptor{
    private int dnsTime;

    /**
     * Returns the last measured time, which is 0 until intercept has run once.
     */
    public int getDnsTime() {
        return this.dnsTime;
    }

    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        try {
            String host =  request.url().url().getHost();
            long st = System.currentTimeMillis();
            // The resolved addresses are discarded, since the lookup only measures time; if it
            // throws, the old value stays and the request still proceeds.
            InetAddress.getAllByName(host);
            this.dnsTime = (int)(System.currentTimeMillis() - st);
            ApmDataCache.dnsCostMap.put(host, dnsTime);
            Logger.debug("okhttp dns time = " + this.dnsTime);
        } catch (Exception e) {
            Logger.error("error OkHttp3Interceptor_ intercept:", e);
        }
        return chain.proceed(request);
    }
}
