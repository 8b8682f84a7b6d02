/*
 * Checks that setting a web view client through XrayWebViewInstrument wraps it in a
 * MonitorWebViewClient that loads a page probe after a page load, and that JSON reports handed to
 * the javascript bridge's resback become wv_nav, wv_res and wv_js records in the data cache. setUp
 * resets config and cache through Records.enable, builds a WebView whose loadUrl also logs each
 * URL, and installs an app client that logs its callbacks. Tests can then check what the wrapper
 * loaded and what still reached the app. Reports are built by report and read back with
 * Records.until, which polls until the cache writer has stored the last one.
 */
package com.baidu.xray.agent.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.xray.agent.instrument.XrayWebViewInstrument;
import com.baidu.xray.agent.web.CalledByWebview;
import com.baidu.xray.agent.web.MonitorWebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 4 of issue 6 and the resource rules; the run plays the page's probe through resback. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /**
     * Used both as the loaded page and as the url of every report; the nav record's slot 2 and the
     * first js record's slot 3 are expected to echo it.
     */
    private static final String PAGE = "http://127.0.0.1:8080/shop/index.html";

    /**
     * Every URL given to webView.loadUrl in call order, including the javascript: loads issued by
     * the wrapper, which the shadow alone would not keep since it holds only the last URL.
     */
    private final List<String> loaded = new ArrayList<String>();
    /**
     * Callbacks that reached the app's own client, proving the wrapper passes them on.
     */
    private final List<String> appCalls = new ArrayList<String>();
    private WebView webView;

    @Before
    public void setUp() {
        Records.enable();
        webView = new WebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
                super.loadUrl(url);
            }
        };
        // The instrument is expected to swap in a MonitorWebViewClient and register a
        // CalledByWebview under "qapmjs" on this view, which bridge() reads back.
        XrayWebViewInstrument.setWebViewClient(webView, new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                appCalls.add("started");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                appCalls.add("finished");
            }
        });
    }

    /** A third-party web view that is no WebView, and an app subclass that inherits its setter. */
    public static class OtherWebView {
        /**
         * Holds whatever the instrument handed over, so the test can check it is the same object
         * and not a wrapper.
         */
        WebViewClient client;

        public void setWebViewClient(WebViewClient client) {
            this.client = client;
        }
    }

    /**
     * Declares no setter of its own, so the instrument must find setWebViewClient on the
     * superclass.
     */
    public static class AppWebView extends OtherWebView {
    }

    /**
     * The payload is pasted in unquoted, so it must already be a JSON object or array;
     * report("res", "[]") gives
     * {"type":"xray_monitor","url":"<PAGE>","dataType":"res","payload":[]}.
     */
    private static String report(String dataType, String payload) {
        return "{\"type\":\"xray_monitor\",\"url\":\"" + PAGE + "\",\"dataType\":\"" + dataType + "\",\"payload\":"
                + payload + "}";
    }

    /**
     * The cast fails with ClassCastException if something other than a CalledByWebview is
     * registered under that name.
     */
    private CalledByWebview bridge() {
        return (CalledByWebview) shadowOf(webView).getJavascriptInterface("qapmjs");
    }

    @Test
    public void pageLoadInjectsProbeAndReportsGiveRecords() throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(shadow.getWebViewClient() instanceof MonitorWebViewClient);
        // one page load with client callbacks; the probe's own javascript: loads get none
        shadow.performSuccessfulPageLoadClientCallbacks();
        // With client callbacks on, this load fires started and finished, which the wrapper passes
        // to the app client and follows with its own javascript: loads.
        webView.loadUrl(PAGE);
        // Turning callbacks off before idling keeps the probe's javascript: loads from firing the
        // callbacks again and adding to appCalls.
        shadow.performNoPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("started", "finished"), appCalls);
        // Three loads: PAGE, the script that defines qapmStartPageMonitor, then the call to it.
        assertEquals(3, loaded.size());
        assertTrue(loaded.get(1).startsWith("javascript:") && loaded.get(1).contains("qapmStartPageMonitor = function"));
        assertEquals("javascript:qapmStartPageMonitor();", shadow.getLastLoadedUrl());
        // Set by the page load; the nav record (slot 30) and res records (slot 20) must carry it.
        String pageId = MonitorWebViewClient.pageId;
        assertFalse(pageId.isEmpty());

        CalledByWebview bridge = bridge();
        // responseEnd 1250, pageTime 800 and sc_width 1080 are expected back at slots 15, 25 and
        // 27.
        bridge.resback(report("nav", "{\"navigationStart\":1000,\"responseStart\":1100,\"responseEnd\":1250,"
                + "\"domComplete\":1700,\"loadEventEnd\":1800,\"pageTime\":800,\"sc_width\":1080}"));
        // The first entry's duration 12.5 reads back as 12 through getLong at slot 8, and its
        // requestStart 3 lands at slot 14.
        bridge.resback(report("res", "[{\"name\":\"http://127.0.0.1:8080/a.js\",\"duration\":12.5,\"requestStart\":3},"
                + "{\"name\":\"http://127.0.0.1:8080/b.css\",\"duration\":4}]"));
        bridge.resback(report("jserror", "[{\"time\":1,\"msg\":\"x is not defined\",\"line\":7},"
                + "{\"time\":2,\"url\":\"http://127.0.0.1:8080/a.js\",\"msg\":\"boom\",\"line\":3}]"));

        // Waiting for the last report's "boom" message is enough: records keep order, so the nav
        // and res records are already in and plain Records.of reads suffice.
        List<JSONArray> js = Records.until("wv_js", 4, "boom");
        List<JSONArray> nav = Records.of("wv_nav");
        List<JSONArray> res = Records.of("wv_res");
        assertEquals(1, nav.size());
        assertEquals(PAGE, nav.get(0).getString(2));
        assertEquals(1250, nav.get(0).getLong(15));
        assertEquals(800, nav.get(0).getLong(25));
        assertEquals(1080, nav.get(0).getInt(27));
        assertEquals(pageId, nav.get(0).getString(30));
        assertEquals(2, res.size());
        assertEquals(12, res.get(0).getLong(8));
        assertEquals(3, res.get(0).getLong(14));
        assertEquals(pageId, res.get(1).getString(20));
        assertEquals(2, js.size());
        assertEquals(PAGE, js.get(0).getString(3));
        assertEquals("http://127.0.0.1:8080/a.js", js.get(1).getString(3));
        assertEquals(3, js.get(1).getInt(5));
    }

    @Test
    public void otherViewGetsClientThroughInheritedSetter() {
        AppWebView view = new AppWebView();
        WebViewClient client = new WebViewClient();
        // A plain object with an inherited setter must get the client as given, unwrapped.
        XrayWebViewInstrument.setWebViewClient(view, client);
        assertSame(client, view.client);
    }

    @Test
    public void resourceNamesLoseQueryAndNegativeOrProbeEntriesAreSkipped() throws Exception {
        // Of the four entries only a.js (query dropped) and last.css should give records: late.png
        // has a negative duration and apm.min.js is skipped.
        bridge().resback(report("res", "[{\"name\":\"http://127.0.0.1:8080/a.js?v=2&t=9\",\"duration\":5},"
                + "{\"name\":\"http://127.0.0.1:8080/late.png\",\"duration\":-1},"
                + "{\"name\":\"http://127.0.0.1:8080/x/apm.min.js\",\"duration\":2},"
                + "{\"name\":\"http://127.0.0.1:8080/last.css\",\"duration\":1}]"));

        // last.css is the final entry, so once its record is in, all four entries have been
        // handled.
        List<JSONArray> res = Records.until("wv_res", 3, "http://127.0.0.1:8080/last.css");
        assertEquals(2, res.size());
        assertEquals("http://127.0.0.1:8080/a.js", res.get(0).getString(3));
    }
}
