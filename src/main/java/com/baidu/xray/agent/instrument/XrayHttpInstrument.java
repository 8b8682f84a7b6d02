/*
 * Routes URL connections through monitoring wrappers. The URL variants open the connection
 * themselves, with or without a proxy. Every variant wraps an HTTPS connection in
 * HttpsConnectionWrapper and a plain HTTP one in HttpConnectionWrapper, and returns any other
 * connection type as it came.
 */
package com.baidu.xray.agent.instrument;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.baidu.xray.agent.cache.wrapper.HttpConnectionWrapper;
import com.baidu.xray.agent.cache.wrapper.HttpsConnectionWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Xray网络劫持类
 */
public class XrayHttpInstrument {

    /**
     * Returns null instead of throwing when opening the connection raises IOException.
     */
    public static URLConnection openConnection(URL url) {
        try {
            return openConnection(url.openConnection());
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    public static URLConnection openConnection(URLConnection urlConnection) {
        URLConnection wrapperUrlConnection = urlConnection;
        // HttpsURLConnection extends HttpURLConnection, so the HTTPS check must come first, or
        // secure connections would get the plain wrapper.
        if (urlConnection instanceof HttpsURLConnection) {
            wrapperUrlConnection = new HttpsConnectionWrapper((HttpsURLConnection) urlConnection);
        } else if (urlConnection instanceof HttpURLConnection) {
            wrapperUrlConnection = new HttpConnectionWrapper((HttpURLConnection) urlConnection);
        }
        return wrapperUrlConnection;
    }

    public static URLConnection openConnectionWithProxy(URL url, Proxy proxy) {
        try {
            return openConnection(url.openConnection(proxy));
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Behaves exactly like openConnection(URLConnection).
     */
    public static URLConnection openConnectionWithProxy(URLConnection urlConnection) {
        URLConnection wrapperUrlConnection = urlConnection;
        if (urlConnection instanceof HttpsURLConnection) {
            wrapperUrlConnection = new HttpsConnectionWrapper((HttpsURLConnection) urlConnection);
        } else if (urlConnection instanceof HttpURLConnection) {
            wrapperUrlConnection = new HttpConnectionWrapper((HttpURLConnection) urlConnection);
        }
        return wrapperUrlConnection;
    }
}
