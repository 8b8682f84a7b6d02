import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.xray.agent.AgentConfig2;
import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.collector.AppInfo;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.instrument.XrayIjkplayerInstrument;
import com.baidu.xray.agent.instrument.XrayWebViewInstrument;
import com.baidu.xray.agent.util.Cache;
import com.baidu.xray.agent.web.CalledByWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays an ijkplayer session and a WebView page the way rewritten app code calls the agent's hooks
 * (ijkplayer stand-in; Robolectric's WebView has no JS engine, so the run posts what the probe
 * script would through the qapmjs bridge), and prints the records that reach the data cache.
 * Inputs: -Dmedia.url (video) -Dmedia.speed (TCP speed the engine reports) -Dmedia.page (page URL)
 * -Dmedia.resources (resource URLs, '|'-separated) -Dmedia.jserror (a JS error message).
 * mvn -q -Pexample test -Dexample=Media -Dmedia.url=http://127.0.0.1:8080/v/a.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {

    /**
     * Each ijk hook runs just before the player call it wraps, and each event reaches the hook
     * before the player's handler, so the agent sees calls in the same order as in a rewritten
     * app.
     */
    @Test
    public void run() throws Exception {
        String url = System.getProperty("media.url", "http://127.0.0.1:8080/video/demo.mp4");
        long speed = Long.parseLong(System.getProperty("media.speed", "1500"));
        String page = System.getProperty("media.page", "http://127.0.0.1:8080/index.html");
        // split takes a regex, so the bar is escaped; a bare "|" would split between every
        // character.
        String[] resources = System.getProperty("media.resources",
                "http://127.0.0.1:8080/app.js?v=3|http://127.0.0.1:8080/style.css").split("\\|");
        String jsError = System.getProperty("media.jserror", "foo is not defined");
        // the part of XraySDK.start that the records' page payload reads
        AppInfo.init(RuntimeEnvironment.getApplication());
        // XraySDK.start is never called here, so the switches go straight onto the shared config
        // before any hook runs.
        AgentConfig2 config = XraySDK.getAgentConfig();
        config.setDebugMode(1);
        config.setVideoEnabled(1);
        config.setWebViewEnabled(1);

        // ijk session: each hook is called where the rewritten player calls it
        tv.danmaku.ijk.media.player.IjkMediaPlayer player = new tv.danmaku.ijk.media.player.IjkMediaPlayer();
        player.setVideoSize(1920, 1080);
        player.setDuration(120000);
        player.setTcpSpeed(speed);
        XrayIjkplayerInstrument.setDataSource(player, url);
        player.setDataSource(url);
        XrayIjkplayerInstrument.start(player);
        player.start();
        event(player, 1, 0, 0);
        player.setCurrentPosition(8000);
        event(player, 200, 701, 0);
        // The 300 ms sleep puts a measurable gap between the 701 and 702 events.
        Thread.sleep(300);
        event(player, 200, 702, 0);
        XrayIjkplayerInstrument.invokeSeekTo(player, 60000);
        XrayIjkplayerInstrument.pause(player);
        player.pause();
        event(player, 2, 0, 0);
        XrayIjkplayerInstrument.release(player);
        player.release();

        // WebView page: the agent's client injects the probe after the page finishes
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        XrayWebViewInstrument.setWebViewClient(webView, new WebViewClient());
        ShadowWebView shadow = shadowOf(webView);
        // Page-load callbacks are on only for the page's own loadUrl below, and are switched off
        // before the looper runs.
        shadow.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(page);
        shadow.performNoPageLoadClientCallbacks();
        // Idling runs what the agent's client posted, so the last loaded URL printed is the
        // injected probe, not the page.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("probe injected, last load: " + shadow.getLastLoadedUrl());
        // This is the object the agent registered under "qapmjs"; the reports below go straight to
        // it.
        CalledByWebview bridge = (CalledByWebview) shadow.getJavascriptInterface("qapmjs");
        // t0 is 900 ms back, so every timing is in the past: loadEventEnd is t0 + 850, 50 ms
        // before now, and pageTime 850 equals loadEventEnd - navigationStart.
        long t0 = System.currentTimeMillis() - 900;
        JSONObject nav = new JSONObject().put("navigationStart", t0).put("fetchStart", t0 + 5)
                .put("requestStart", t0 + 40).put("responseStart", t0 + 120).put("responseEnd", t0 + 180)
                .put("domInteractive", t0 + 400).put("domComplete", t0 + 800).put("loadEventEnd", t0 + 850)
                .put("pageTime", 850).put("sc_width", 1080).put("sc_height", 1920);
        bridge.resback(report(page, "nav", nav));
        JSONArray res = new JSONArray();
        // Resource i starts at 200 + 10i, requests at 210 + 10i and ends at 260 + 10i. For
        // example, i = 1 gives 210, 220 and 270, and duration 60 equals responseEnd - startTime.
        for (int i = 0; i < resources.length; i++) {
            res.put(new JSONObject().put("name", resources[i]).put("entryType", "resource")
                    .put("initiatorType", "script").put("startTime", 200 + 10 * i).put("requestStart", 210 + 10 * i)
                    .put("responseEnd", 260 + 10 * i).put("duration", 60));
        }
        bridge.resback(report(page, "res", res));
        JSONArray errors = new JSONArray().put(new JSONObject().put("time", System.currentTimeMillis())
                .put("msg", jsError).put("line", 12).put("column", 5).put("type", "ReferenceError"));
        bridge.resback(report(page, "jserror", errors));

        // The three reports were posted in order; this returns once a "wv_js" record is in.
        for (String line : waitForRecords("wv_js")) {
            System.out.println(line);
        }
    }

    /**
     * The message comes from the player's own handler, so its target is that handler, as in the
     * player.
     */
    private static void event(tv.danmaku.ijk.media.player.IjkMediaPlayer player, int what, int arg1, int arg2) {
        tv.danmaku.ijk.media.player.IjkMediaPlayer.EventHandler handler = player.getEventHandler();
        Message msg = handler.obtainMessage(what, arg1, arg2);
        XrayIjkplayerInstrument.handleMessage(msg, handler.mWeakPlayer);
        handler.handleMessage(msg);
    }

    /**
     * Builds the JSON string the probe posts through the bridge: type, page url, dataType, and the
     * payload object or array.
     */
    private static String report(String page, String dataType, Object payload) throws Exception {
        return new JSONObject().put("type", "xray_monitor").put("url", page).put("dataType", dataType)
                .put("payload", payload).toString();
    }

    /** The cache's writer keeps order: once a record of the last type is in, all are. */
    private static List<String> waitForRecords(String lastType) throws Exception {
        Cache cache = AgentController.getInstance().getDataCache();
        // Polls up to 250 times with 20 ms sleeps, about 5 s, before failing.
        for (int i = 0; i < 250; i++) {
            List<String> lines = new ArrayList<String>();
            boolean done = false;
            synchronized (cache) {
                for (Object entry : cache) {
                    JSONObject json = (JSONObject) entry;
                    // The type is the first key, or the second when the first is "ev". The printed
                    // value is that key's array, or null when it is not an array.
                    String type = json.names().optString(0).equals("ev") ? json.names().optString(1) : json.names().optString(0);
                    lines.add(type + " " + json.optJSONArray(type));
                    // done is only ever set, never cleared, so the whole cache is still collected
                    // in the pass that finds lastType.
                    done |= type.equals(lastType);
                }
            }
            if (done) {
                return lines;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + lastType + " record reached the data cache");
    }
}
