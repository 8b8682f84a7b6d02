/*
 * Exercises the JVM-wide socket and TLS hooks against a loopback HttpServer started once for the
 * class. startServer also finds a refused port for failure cases, makes SlowConnect the default
 * ProxySelector and installs the monitor; stopServer puts the old selector back. The server's
 * handler counts the bytes of each request head and keeps its XRAY-TRACEID header in static
 * volatiles, so a test can compare the "nt" record for its GET with what the server actually got.
 * NetRecords.setUp resets config and cache before each test, and the helpers read records back
 * once the cache writer has finished.
 */
package com.baidu.xray.agent.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.instrument.XrayHttpClientInstrument;
import com.baidu.xray.agent.instrument.XrayHttpInstrument;
import com.baidu.xray.agent.instrument.XrayOkHttpInstrument;
import com.baidu.xray.agent.socket.ReflectUtil;
import com.baidu.xray.agent.socket.SocketHook;
import com.baidu.xray.agent.socket.hook.ReflectiveSocketImplFactory;
import com.baidu.xray.agent.socket.ssl.BaseSSLSocketFactory;
import com.baidu.xray.agent.socket.ssl.CustomSSLSocketFactory;
import com.baidu.xray.agent.socket.ssl.SslServiceWrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImplFactory;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The JVM-wide socket and SSL hooks against a loopback HTTP server: every client's GET becomes one
 * "nt" record, failures one "er". All hook tests stay in this class (the hook cannot be removed).
 */
@RunWith(RobolectricTestRunner.class)
public class SocketHookTest {
    /**
     * ASCII only, so BODY.length() is also its byte count in UTF-8, as bodyPlusHead relies on.
     */
    private static final String BODY = "hello network";
    private static HttpServer server;
    private static String base;
    /**
     * A port that was bound once and released, so connects to it are refused as long as nothing
     * else takes it meanwhile.
     */
    private static int closedPort;
    private static ProxySelector defaultSelector;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it holds
     * the size of the latest request only.
     */
    private static volatile int lastRequestBytes;
    private static volatile String lastTraceId;

    /**
     * Loopback connects take well under a millisecond and the core drops "nt" records whose tcp
     * time is 0; a JDK socket asks the default ProxySelector inside connect, so this one makes each
     * connect take a few ms, as on a device.
     */
    static class SlowConnect extends ProxySelector {
        @Override
        public List<Proxy> select(URI uri) {
            if ("socket".equals(uri.getScheme())) {
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it.
                    Thread.currentThread().interrupt();
                }
            }
            // Every connect goes direct, with no proxy.
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Same formula as NetRecords.headBytes: "GET /ok HTTP/1.1" is 16 characters, plus
                // 2 for CRLF gives 18, then each header adds name, ": ", value and CRLF, and the
                // blank line adds 2 more.
                int n = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getProtocol()).length() + 2;
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        n += header.getKey().length() + 2 + value.length() + 2;
                    }
                }
                lastRequestBytes = n + 2;
                // The header the hooks add to each request; assertGet expects it in slot 0 of the
                // record.
                lastTraceId = exchange.getRequestHeaders().getFirst("XRAY-TRACEID");
                try {
                    // Keeps each response a few milliseconds long, so times measured around it
                    // come out above zero.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] body = BODY.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                // A positive length makes the server send Content-Length and an unchunked body, so
                // received bytes are head plus exactly BODY.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Bound on loopback with backlog 1 only long enough to learn a free port number.
        ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closedPort = free.getLocalPort();
        free.close();
        defaultSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new SlowConnect());
        // as XraySDK.start does
        SocketHook.installSocketMonitor();
    }

    @AfterClass
    public static void stopServer() {
        // Only the selector is restored; the socket hooks stay installed for the rest of the JVM.
        ProxySelector.setDefault(defaultSelector);
        server.stop(0);
    }

    @Before
    public void setUp() {
        NetRecords.setUp();
    }

    /**
     * The message lists all records found, so a failure shows both duplicates and an empty list.
     */
    private static JSONArray onlyRecord(String type) throws Exception {
        List<JSONArray> records = NetRecords.of(type);
        assertEquals(records.toString(), 1, records.size());
        return records.get(0);
    }

    /**
     * Expected slots: 0 trace id the server saw, 2 full URL, 3 equal to 1, 5 status 200, 6 request
     * head bytes as counted by the server, 7 received bytes, 9 client name, and 11 and 13 above
     * zero.
     */
    private static void assertGet(JSONArray nt, String url, String funcName, int received) throws Exception {
        assertEquals(lastTraceId, nt.getString(0));
        assertEquals(url, nt.getString(2));
        assertEquals(1, nt.getInt(3));
        assertEquals(200, nt.getInt(5));
        assertEquals(lastRequestBytes, nt.getInt(6));
        assertEquals(received, nt.getInt(7));
        assertEquals(funcName, nt.getString(9));
        assertTrue(nt.getInt(11) > 0);
        assertTrue(nt.getInt(13) > 0);
    }

    /**
     * Error records for other URLs are ignored; exactly one must match this URL, carrying the
     * given code in slot 4.
     */
    private static void assertOneError(String url, int code) throws Exception {
        int found = 0;
        for (JSONArray er : NetRecords.of("er")) {
            if (er.getString(2).equals(url)) {
                assertEquals(code, er.getInt(4));
                found++;
            }
        }
        assertEquals(1, found);
    }

    /**
     * With status line "HTTP/1.1 200 OK" (15 + 2) and no headers this is 17 + 2 + 13 = 32.
     */
    private static int bodyPlusHead(String statusLine, List<String[]> headers) {
        return NetRecords.headBytes(statusLine, headers) + BODY.length();
    }

    @Test
    public void installHooksSocketsAndTheTlsProvider() throws Exception {
        // The TLS provider (Robolectric's Conscrypt) outlives a test: a repeat install finds its
        // services wrapped, wraps nothing and gives false
        boolean wrapped = SSLContext.getInstance("TLS").getProvider().getService("SSLContext", "TLS")
                instanceof SslServiceWrapper;
        assertEquals(!wrapped, SocketHook.installSocketMonitor());
        // A second install in a row returns false and changes nothing.
        assertFalse(SocketHook.installSocketMonitor());
        assertTrue(SSLContext.getInstance("TLS").getProvider().getService("SSLContext", "TLS") instanceof SslServiceWrapper);
        // Socket's static SocketImplFactory field is found by type and read with a null instance.
        Object factory = ReflectUtil.getFieldValue(ReflectUtil.findField(Socket.class, SocketImplFactory.class), null);
        assertTrue(factory instanceof ReflectiveSocketImplFactory);

        assertTrue(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof CustomSSLSocketFactory);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments take the default key managers, trust managers and random source.
        context.init(null, null, null);
        SSLSocketFactory tls = context.getSocketFactory();
        assertTrue(tls instanceof CustomSSLSocketFactory);
        // on a JVM the provider is not the platform Conscrypt: sockets come from the delegate
        SSLSocketFactory delegate = ((BaseSSLSocketFactory) tls).getDelegate();
        Socket socket = tls.createSocket();
        // Sockets from the hooked factory have the same class as the delegate's, so creation
        // passes straight through.
        assertSame(delegate.createSocket().getClass(), socket.getClass());
        assertTrue(socket.getClass().getName().startsWith("org.conscrypt."));
        assertNotSame(0, tls.getSupportedCipherSuites().length);
        socket.close();
    }

    @Test
    public void socketsMadeOnManyThreadsLeaveTheHookInstalled() throws Exception {
        // Eight threads each create and close 300 sockets through the factory at once; afterwards
        // the factory must still be the hook's.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Object>> done = new ArrayList<Future<Object>>();
        for (int i = 0; i < 8; i++) {
            done.add(pool.submit(new java.util.concurrent.Callable<Object>() {
                @Override
                public Object call() throws IOException {
                    for (int j = 0; j < 300; j++) {
                        new Socket().close();
                    }
                    return null;
                }
            }));
        }
        for (Future<Object> f : done) {
            // get rethrows any socket failure as an ExecutionException, failing the test.
            f.get();
        }
        pool.shutdown();
        Object factory = ReflectUtil.getFieldValue(ReflectUtil.findField(Socket.class, SocketImplFactory.class), null);
        assertTrue(factory instanceof ReflectiveSocketImplFactory);
    }

    @Test
    public void refusedConnectGivesOneErrorRecord() throws Exception {
        try {
            new Socket("127.0.0.1", closedPort).close();
            fail();
        } catch (java.net.ConnectException expected) {
        }
        JSONArray er = onlyRecord("er");
        assertEquals(-1004, er.getInt(4));
        assertTrue(er.getString(2).startsWith("http://"));
        assertTrue(er.getString(5).startsWith("java.net.ConnectException"));
    }

    @Test
    public void httpUrlConnectionGetGivesOneRecord() throws Exception {
        // The record's URL is expected to keep the query string.
        HttpURLConnection connection = (HttpURLConnection) XrayHttpInstrument.openConnection(new URL(base + "/a/b?x=1"));
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Reading to end of stream makes every body byte pass through the hooked stream before the
        // record is checked.
        for (int b = in.read(); b != -1; b = in.read()) {
            body.write(b);
        }
        in.close();
        assertEquals(BODY, body.toString("UTF-8"));

        List<String[]> headers = new ArrayList<String[]>();
        // The status line appears under a null key and is left out here; it comes in separately
        // through getHeaderField(0), and only each header's first value is counted.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                headers.add(new String[]{header.getKey(), header.getValue().get(0)});
            }
        }
        assertGet(onlyRecord("nt"), base + "/a/b?x=1", "HttpURLConnection",
                bodyPlusHead(connection.getHeaderField(0), headers));
    }

    @Test
    public void httpUrlConnectionFailureGivesOneErrorRecordAndRethrows() throws Exception {
        String url = "http://127.0.0.1:" + closedPort + "/down";
        HttpURLConnection connection = (HttpURLConnection) XrayHttpInstrument.openConnection(new URL(url));
        try {
            connection.getInputStream();
            fail();
        } catch (java.net.ConnectException expected) {
        }
        // Asking again after the failure rethrows, yet must not add a second error record.
        try {
            connection.getResponseCode();
            fail();
        } catch (IOException expected) {
        }
        assertOneError(url, -1004);
    }

    @Test
    public void okHttpGetGivesOneRecordWithItsDnsTime() throws Exception {
        OkHttpClient client = new OkHttpClient();
        Response response = XrayOkHttpInstrument.newCall(client, new Request.Builder().url(base + "/ok").build()).execute();
        assertEquals(BODY, response.body().string());

        List<String[]> headers = new ArrayList<String[]>();
        for (int i = 0; i < response.headers().size(); i++) {
            headers.add(new String[]{response.headers().name(i), response.headers().value(i)});
        }
        JSONArray nt = onlyRecord("nt");
        // OkHttp exposes no raw status line, so it is rebuilt from the message, assuming the
        // server answers in HTTP/1.1.
        assertGet(nt, base + "/ok", "okHttp", bodyPlusHead("HTTP/1.1 200 " + response.message(), headers));
        // the interceptor's lookup time, found by host without the port
        assertEquals((int) ApmDataCache.dnsCostMap.get("127.0.0.1"), nt.getInt(10));
    }

    @Test
    public void okHttpCloneOfAnExecutedCallRunsAgainWithANewTraceId() throws Exception {
        Call call = XrayOkHttpInstrument.newCall(new OkHttpClient(), new Request.Builder().url(base + "/ok").build());
        // Closing the first response releases its connection before the clone runs.
        call.execute().close();
        String first = lastTraceId;
        assertEquals(BODY, call.clone().execute().body().string());
        assertNotNull(lastTraceId);
        // The clone must get a fresh trace id, not reuse the first execution's header.
        assertNotEquals(first, lastTraceId);
    }

    @Test
    public void okHttpFailureGivesOneErrorRecord() throws Exception {
        String url = "http://127.0.0.1:" + closedPort + "/down";
        try {
            // The ConnectException must come out of execute unchanged.
            XrayOkHttpInstrument.newCall(new OkHttpClient(), new Request.Builder().url(url).build()).execute();
            fail();
        } catch (java.net.ConnectException expected) {
        }
        assertOneError(url, -1004);
    }

    @Test
    public void httpClientGetGivesOneRecord() throws Exception {
        CloseableHttpClient client = HttpClients.createDefault();
        HttpResponse response = XrayHttpClientInstrument.execute(client, new HttpGet(base + "/hc"));
        assertEquals(BODY, EntityUtils.toString(response.getEntity()));

        List<String[]> headers = new ArrayList<String[]>();
        for (Header header : response.getAllHeaders()) {
            headers.add(new String[]{header.getName(), header.getValue()});
        }
        // StatusLine.toString gives the protocol, code and reason, as in "HTTP/1.1 200 OK".
        assertGet(onlyRecord("nt"), base + "/hc", "httpClient",
                bodyPlusHead(response.getStatusLine().toString(), headers));
        client.close();
    }

    @Test
    public void httpClientFailureOffTheMainThreadGivesOneErrorRecord() throws Exception {
        final String url = "http://127.0.0.1:" + closedPort + "/down";
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // The call runs on a worker thread and returns any Throwable instead of throwing it, so
        // this thread can check its type.
        Future<Throwable> thrown = worker.submit(new java.util.concurrent.Callable<Throwable>() {
            @Override
            public Throwable call() {
                try {
                    XrayHttpClientInstrument.execute(HttpClients.createDefault(), new HttpGet(url));
                    return null;
                } catch (Throwable t) {
                    return t;
                }
            }
        });
        // get blocks until the worker is done, so the error record exists before it is looked up.
        assertTrue(thrown.get() instanceof IOException);
        worker.shutdown();
        // HttpHostConnectException: matched by simple name only, so -1
        assertOneError(url, -1);
    }
}
