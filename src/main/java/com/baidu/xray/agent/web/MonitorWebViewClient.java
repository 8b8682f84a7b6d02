/*
 * Wraps an app's WebViewClient so page loads can be instrumented without losing the app's own
 * handling. Each overridden callback forwards to the wrapped client when one was given and
 * otherwise to the WebViewClient default; two of them also check the API level. onPageFinished
 * also sets a fresh static pageId. When the bundled probe script could be read, it then loads that
 * script into the page and starts it with qapmStartPageMonitor. CalledByWebview stamps that pageId
 * onto the navigation and resource records the probe sends back.
 */
package com.baidu.xray.agent.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.xray.agent.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * Used to inject resourceTiming and navigationTiming resources of web-pages.
 */
public class MonitorWebViewClient extends WebViewClient {
    /**
     * The app's own client, possibly null; null means each callback uses the WebViewClient default
     * instead.
     */
    private final WebViewClient delegate;
    private int errorCode = 0;
    private long loadStartTime = 0l;
    private boolean jsInjected = false;

    /**
     * Static, so all instances share it: each MonitorWebViewClient overwrites the same id, and
     * CalledByWebview reads it when building records. With several WebViews, the last page to
     * finish sets the id used for all of them.
     */
    public static String pageId = "";

    /**
     * No remote probe: the probe script ships with the agent (resource /xray/apm.min.js) and is
     * injected inline. If it cannot be read, inlineScript is null and nothing is injected.
     */
    private String probeUrl = null;
    /**
     * Set from the static PROBE_SCRIPT, which class initialisation has already filled before any
     * instance is built, so each instance starts with the same script text or null.
     */
    private String inlineScript = PROBE_SCRIPT;

    private static final String PROBE_SCRIPT = readProbeScript();

    /**
     * Reads /xray/apm.min.js from the classpath as UTF-8, once, when the class is initialised. A
     * missing resource makes getResourceAsStream return null, the read then throws, and the catch
     * returns null.
     */
    private static String readProbeScript() {
        try {
            InputStream in = MonitorWebViewClient.class.getResourceAsStream("/xray/apm.min.js");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream and otherwise at least one byte into the 4096-byte
            // buffer, so the > 0 test ends the loop only at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.error("read probe script error!", e);
            return null;
        }
    }

    public MonitorWebViewClient(WebViewClient webViewClient) {
        delegate = webViewClient;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate != null) {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        } else {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate != null) {
            delegate.onFormResubmission(view, dontResend, resend);
        } else {
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (delegate != null) {
            delegate.onLoadResource(view, url);
        } else {
            super.onLoadResource(view, url);
        }
    }

    /**
     * Injects the probe script (or restarts the page monitor) once the page has
     * finished loading, then forwards the callback.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (!jsInjected) {
            Logger.info("QAPM--------------Linked js");
            // The id is the current time in milliseconds as decimal digits followed directly by a
            // 36-character random UUID. It changes on every call that reaches this branch, reloads
            // included.
            pageId = System.currentTimeMillis() + UUID.randomUUID().toString();
            if (probeUrl != null) {
                String jsUrl = probeUrl + "?t=" + System.currentTimeMillis();
                String scriptStr = "javascript:(function() { " +
                        "var script=document.createElement('script');" +
                        "  script.setAttribute('type','text/javascript');" +
                        "  script.setAttribute('src', '" + jsUrl + "');" +
                        " document.head.appendChild(script); script.onload=function(){qapmStartPageMonitor();}; " +
                        "})();";
                view.loadUrl(scriptStr);
            } else if (inlineScript != null) {
                view.loadUrl("javascript:" + new String(inlineScript.getBytes()));
                view.loadUrl("javascript:qapmStartPageMonitor();");
            }
        } else {
            Logger.info("-----------------Resource js");
            view.loadUrl("javascript:qapmStartPageMonitor();");
        }
        Logger.info("JS was injected...");
        jsInjected = false;
        // Forwarding happens after injection, so the wrapped client's onPageFinished runs once the
        // script loads have been requested.
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        errorCode = 0;
        jsInjected = false;
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (delegate != null) {
            // With a wrapped client on API levels below LOLLIPOP, the request is neither forwarded
            // nor passed to the default; super runs only when there is no wrapped client.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                delegate.onReceivedClientCertRequest(view, request);
            }
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.errorCode = errorCode;
        if (delegate != null) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate != null) {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate != null) {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        } else {
            super.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
        if (delegate != null) {
            delegate.onReceivedSslError(view, handler, sslError);
        } else {
            super.onReceivedSslError(view, handler, sslError);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate != null) {
            delegate.onScaleChanged(view, oldScale, newScale);
        } else {
            super.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate != null) {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate != null) {
            delegate.onUnhandledKeyEvent(view, event);
        } else {
            super.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (delegate != null) {
            // The request-based overload needs LOLLIPOP. On older levels, or with no wrapped
            // client, control falls through to the default implementation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return delegate.shouldInterceptRequest(view, request);
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (delegate != null) {
            // The wrapped client's result is returned unchanged: a non-null response replaces the
            // network load, and null lets WebView fetch the resource itself.
            return delegate.shouldInterceptRequest(view, url);
        } else {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (delegate != null) {
            return delegate.shouldOverrideKeyEvent(view, event);
        } else {
            return super.shouldOverrideKeyEvent(view, event);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (delegate != null) {
            // The return value decides whether the app handles the url (true) or WebView loads it
            // (false), so the wrapped client's answer passes through untouched.
            return delegate.shouldOverrideUrlLoading(view, url);
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
