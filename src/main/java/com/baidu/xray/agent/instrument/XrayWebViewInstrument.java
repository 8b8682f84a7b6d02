package com.baidu.xray.agent.instrument;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.web.CalledByWebview;
import com.baidu.xray.agent.web.MonitorWebViewClient;

import java.lang.reflect.Method;

/**
 *
 * This class sets webViewClient to android.webkit.WebView
 */
public class XrayWebViewInstrument {

    public static void setWebViewClient(WebView webView, WebViewClient webViewClient) {
        // The title is read once, at this call, and exposed to page scripts as "qapmjs" before the
        // monitoring client is set.
        webView.addJavascriptInterface(new CalledByWebview(webView.getTitle()), "qapmjs");// set webview title to js,to distinguish webview
        webView.setWebViewClient(new MonitorWebViewClient(webViewClient));
        // setWebContentsDebuggingEnabled is static and affects every WebView in the process. It is
        // turned on only for debuggable apps on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDebuggable(webView)) {
            WebView.setWebContentsDebuggingEnabled(true);// when the app is debuggable, set to true
        }
    }

    /**
     * Any failure reading the application info counts as not debuggable.
     */
    private static boolean isDebuggable(WebView webView) {
        try {
            ApplicationInfo info = webView.getContext().getApplicationInfo();
            return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the client on a WebView; other view types get it through their own setWebViewClient by reflection.
     */
    public static void setWebViewClient(Object webView, WebViewClient webViewClient) {
        if (webView != null && webView instanceof WebView) {
            ((WebView) webView).addJavascriptInterface(new CalledByWebview(((WebView) webView).getTitle()), "qapmjs");// set webview title to js,to distinguish webview
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDebuggable((WebView) webView)) {
                WebView.setWebContentsDebuggingEnabled(true);// ,when the app is debuggable, set to true
            }
            // A client that is already a MonitorWebViewClient is set as is, so it is never wrapped
            // twice.
            if (webViewClient instanceof MonitorWebViewClient) {
                ((WebView) webView).setWebViewClient(webViewClient);
            } else {
                // If wrapping fails, the original client is set, so the view still ends up with a
                // client.
                try {
                    ((WebView) webView).setWebViewClient(new MonitorWebViewClient(webViewClient));
                } catch (Exception e) {
                    ((WebView) webView).setWebViewClient(webViewClient);
                }
            }
        } else {
            // Other view types: getMethod finds only a public setWebViewClient(WebViewClient),
            // including inherited ones. The client goes in unwrapped and no script interface is
            // added. Failures are logged, not rethrown.
            try {
                Method setWebViewClientMethod = webView.getClass().getMethod("setWebViewClient", WebViewClient.class);
                setWebViewClientMethod.setAccessible(true);
                setWebViewClientMethod.invoke(webView, webViewClient);
            } catch (Exception e) {
                Logger.error("XrayWebViewInstrument Error!", e);
            }
        }
    }
}
