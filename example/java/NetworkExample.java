import android.app.Application;
import android.os.Build;

import com.baidu.xray.agent.XraySDK;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.harvest.AgentController;
import com.baidu.xray.agent.instrument.XrayHttpClientInstrument;
import com.baidu.xray.agent.instrument.XrayHttpInstrument;
import com.baidu.xray.agent.instrument.XrayOkHttpInstrument;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Starts the agent (XraySDK.start installs the socket and TLS hooks), then makes one GET through
 * each traced client as rewritten app code would (HttpURLConnection, OkHttp 3, Apache HttpClient)
 * against a loopback HTTP server, and prints the records that reach the data cache.
 * Inputs: -Dnet.port (0 = any free port) -Dnet.path (default /hello).
 * mvn -q -Pexample test -Dexample=Network -Dnet.path=/a/b?x=1
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkExample {

    @Test
    public void run() throws Exception {
        String path = System.getProperty("net.path", "/hello");
        // Port 0 binds any free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("net.port", 0)), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body echoes the request URI, so each client's line shows the path and query
                // it actually sent.
                byte[] body = ("you asked for " + exchange.getRequestURI()).getBytes("UTF-8");
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // A known length sends a fixed Content-Length; the headers must go out before the
                // body is written.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // The port is read back after binding, since net.port 0 is only resolved then.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Loopback connects take under a millisecond and the core drops "nt" records with tcp time
        // 0; a JDK socket asks the default ProxySelector inside connect, so this one adds 3 ms.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the per-socket lookup is slowed; lookups for http URIs return at once, so
                // the extra time lands in connect.
                if ("socket".equals(uri.getScheme())) {
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that sleep cleared, so the caller can still
                        // see it.
                        Thread.currentThread().interrupt();
                    }
                }
                // NO_PROXY keeps every connection direct to the loopback server.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });

        Application app = RuntimeEnvironment.getApplication();
        XraySDK.withApplicationToken("example-token").start(app);
        // The config pull would set these; API 26 stands for a device below 27, where the core
        // keeps "nt"/"er" records.
        XraySDK.getAgentConfig().setDebugMode(1);
        XraySDK.getAgentConfig().setNetworkEnabled(1);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);

        HttpURLConnection connection = (HttpURLConnection) XrayHttpInstrument.openConnection(new URL(url));
        InputStream in = connection.getInputStream();
        byte[] buffer = new byte[1024];
        int n = 0;
        for (int r; (r = in.read(buffer, n, buffer.length - n)) != -1; ) {
            n += r;
        }
        in.close();
        System.out.println("HttpURLConnection: " + connection.getResponseCode() + " " + new String(buffer, 0, n, "UTF-8"));
        // body().string() reads the body to the end and closes it.
        okhttp3.Response ok = XrayOkHttpInstrument.newCall(new OkHttpClient(), new Request.Builder().url(url).build()).execute();
        System.out.println("OkHttp: " + ok.code() + " " + ok.body().string());
        cz.msebera.android.httpclient.HttpResponse hc = XrayHttpClientInstrument.execute(HttpClients.createDefault(), new HttpGet(url));
        System.out.println("HttpClient: " + hc.getStatusLine().getStatusCode() + " " + EntityUtils.toString(hc.getEntity()));

        // The empty task's get() returns only after the writer reaches it. If the writer runs
        // tasks in order, the records queued by the three requests are in the cache by then.
        ExecutorService writer = ReflectionHelpers.getStaticField(ApmDataCache.class, "executor");
        writer.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        System.out.println("data cache (nt: traceId, timestamp, url, method, responseTime, status, bytesSent, "
                + "bytesReceived, page, funcName, dns, tcp, ssl, firstPackage, keepAlive, reqHeader, ...):");
        // toArray copies the cache, so the printing loop does not iterate the live collection.
        for (Object record : AgentController.getInstance().getDataCache().toArray()) {
            System.out.println("  " + record);
        }
        // stop(0) waits for no open exchanges.
        server.stop(0);
    }
}
