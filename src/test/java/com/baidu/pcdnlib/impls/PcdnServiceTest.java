/*
 * Binds PCDNService under Robolectric and drives it through the AIDL PcdnService interface. Tests
 * check both the callbacks and the proxy's handleTickets and downloaders maps, which track live
 * tasks. setUp writes 64 KB of seeded random bytes to a temp file for file: URLs. serve exposes
 * the same bytes over loopback HTTP with Range support. Events records each callback as a string
 * for exact asserts. Service calls run on a "pcdn" handler thread, so a getter call afterwards
 * waits for that work before Engine or the filesystem is read.
 */
package com.baidu.pcdnlib.impls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.baidu.pcdnlib.aidl.PcdnCallback;
import com.baidu.pcdnlib.aidl.PcdnService;
import com.baidu.pcdnlib.engine.Engine;
import com.baidu.pcdnlib.interfaces.IP2pCallback;
import com.baidu.pcdnlib.services.PCDNService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the PCDN service, bound through PCDNService.onBind, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PcdnServiceTest {
    /**
     * 64 KB is large enough that a download capped at 16 KB/s is still running after its first
     * progress event, which the pause, resume and cancel tests depend on.
     */
    private static final int SIZE = 64 * 1024;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A singleton's proxy shared by every test, which is why setUp clears both of its maps.
     */
    private final PCDNServiceProxy proxy = PcdnContext.getInstance().proxy;
    private final byte[] data = new byte[SIZE];
    private final Events events = new Events();
    private PcdnService service;
    private String fileUrl;
    private String progress;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        proxy.handleTickets.clear();
        proxy.downloaders.clear();
        // Seed 7 produces the same bytes on every run, so a failed byte comparison can be
        // reproduced.
        new Random(7).nextBytes(data);
        File source = folder.newFile("source.bin");
        Files.write(source.toPath(), data);
        fileUrl = source.toURI().toString();
        // The interval extra of 7 is the value bindInitsWithIntervalAndCacheDir expects to find in
        // Engine.appId.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PCDNService.class).putExtra("interval", 7);
        // Creates the service through its lifecycle, calls onBind, and wraps the binder so every
        // call goes through the AIDL stub as a client's would.
        service = PcdnService.Stub.asInterface(
                Robolectric.buildService(PCDNService.class, intent).create().get().onBind(intent));
        // a getter waits for the "pcdn" thread, so init has run
        service.getDownloadSpeed();
    }

    @After
    public void tearDown() {
        // Engine state is static, so it is reset after each test as well as before.
        Engine.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bindInitsWithIntervalAndCacheDir() {
        assertEquals(7, Engine.appId);
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath(), Engine.cacheDir);
    }

    @Test
    public void downloadCallsBackToTheEndAndReleases() throws Exception {
        // serve("/") sends the whole body with status 200, so started reports 0 bytes done of
        // SIZE.
        String handle = service.download(serve("/"), "md5-a", 0, events);
        assertEquals("started " + handle + " 0 " + SIZE, events.await("started"));
        // Only the first eight characters are compared, because the progress numbers depend on
        // timing.
        assertEquals("progress", events.await("progress").substring(0, 8));
        assertEquals("finished 0 " + SIZE, events.await("finished"));
        assertArrayEquals(data, Files.readAllBytes(cached("md5-a").toPath()));
        // Both maps being empty shows that a finished task gives up its handle and its downloader.
        assertTrue(proxy.handleTickets.isEmpty() && proxy.downloaders.isEmpty());
    }

    @Test
    public void pauseResolvesHandleAndKeepsEntries() throws Exception {
        String handle = startSlow(fileUrl, "md5-p");
        // progress carries the speed (at most the 16 KB/s limit), not the total
        assertTrue(Long.parseLong(progress.split(" ")[2]) <= 16 * 1024);
        assertEquals("md5-p", proxy.handleTickets.get(handle));
        assertTrue(service.pause(handle));
        events.await("paused");
        // Paused before the end, so the cached file holds only part of the data.
        assertTrue(cached("md5-p").length() < SIZE);
        // Unlike finish, fail or cancel, pause keeps both the handle mapping and the downloader,
        // which the resume test relies on.
        assertEquals("md5-p", proxy.handleTickets.get(handle));
        assertTrue(proxy.downloaders.containsKey("md5-p"));
    }

    @Test
    public void downloadAgainResumesPausedTaskWithSameHandle() throws Exception {
        String url = serve("/");
        String handle = startSlow(url, "md5-r");
        service.pause(handle);
        events.await("paused");
        long done = cached("md5-r").length();
        // Replaces the 16 set by startSlow before the task is resumed.
        service.setDownloadSpeed(0);
        Events resumed = new Events();
        // Downloading the same ticket again returns the paused task's handle. started reports
        // done, the bytes already on disk, so the request carries a Range offset and serve answers
        // with status 206.
        assertEquals(handle, service.download(url, "md5-r", 0, resumed));
        assertEquals("started " + handle + " " + done + " " + SIZE, resumed.await("started"));
        assertEquals("finished " + done + " " + SIZE, resumed.await("finished"));
        assertArrayEquals(data, Files.readAllBytes(cached("md5-r").toPath()));
    }

    @Test
    public void cancelStopsAndReleases() throws Exception {
        String handle = startSlow(fileUrl, "md5-c");
        assertTrue(service.cancel(handle));
        events.await("canceled");
        assertTrue(proxy.handleTickets.isEmpty() && proxy.downloaders.isEmpty());
    }

    @Test
    public void failureReleases() throws Exception {
        // "/cut" declares a length of SIZE but writes only SIZE/2 bytes, so the client hits a
        // short body and reports ERR_IO.
        service.download(serve("/cut"), "md5-f", 0, events);
        assertEquals("failed " + Engine.ERR_IO + " \"\" 0", events.await("failed"));
        assertTrue(proxy.handleTickets.isEmpty() && proxy.downloaders.isEmpty());
    }

    @Test
    public void speedsGoInAndOutInKbPerSecond() throws Exception {
        assertTrue(service.setDownloadSpeed(500));
        assertTrue(service.setUploadSpeed(200));
        assertEquals(500, service.getDownloadSpeed());
        assertEquals(200, service.getUploadSpeed());
        // The service takes KB/s and Engine stores bytes/s: 500 × 1024 = 512000 and 200 × 1024 =
        // 204800.
        assertEquals(512000, Engine.downloadSpeed);
        assertEquals(204800, Engine.uploadSpeed);
    }

    @Test
    public void gettersAnswerWhenTheWaitIsInterrupted() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the "pcdn" handler thread, so none of the getters below can receive an answer
        // from it.
        PcdnContext.getInstance().handler.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            // The interrupt flag is set before each getter, so its wait ends at once and it
            // returns its fallback: -1 for a speed, false for the switch.
            Thread.currentThread().interrupt();
            assertEquals(-1, service.getDownloadSpeed());
            Thread.currentThread().interrupt();
            assertEquals(-1, service.getUploadSpeed());
            Thread.currentThread().interrupt();
            assertFalse(service.isP2pSwitchOn());
        } finally {
            // Releases the handler thread even when an assertion fails, so it is not left blocked.
            busy.countDown();
        }
    }

    @Test
    public void p2pSwitchIsSetAndRead() throws Exception {
        assertTrue(service.setP2pSwitch(true));
        assertTrue(service.isP2pSwitchOn());
        service.setP2pSwitch(false);
        assertFalse(service.isP2pSwitchOn());
    }

    @Test
    public void p2pAvailableReachesEngine() throws Exception {
        assertTrue(service.setP2pAvailable(true));
        // The getter waits for the posted setter work, so Engine.p2pAvailable is already set when
        // it is read.
        service.getUploadSpeed();
        assertTrue(Engine.p2pAvailable);
    }

    @Test
    public void deleteFileDeletesPath() throws Exception {
        service.download(fileUrl, "md5-d", 0, events);
        events.await("finished");
        assertTrue(service.deleteFile(cached("md5-d").getPath(), "md5-d"));
        // Waits for the posted delete to run before the file is checked.
        service.getUploadSpeed();
        assertFalse(cached("md5-d").exists());
    }

    @Test
    public void emptyUrlOrTicketReturnsEmptyAndLogs() throws Exception {
        // An empty url and an empty ticket each return "", and the rejection appears only as a log
        // line under the tag saturn_pcdn.
        assertEquals("", service.download("", "md5-e", 0, events));
        assertEquals("", service.download(fileUrl, "", 0, events));
        assertTrue(ShadowLog.getLogsForTag("saturn_pcdn").stream()
                .anyMatch(item -> item.msg.equals("download with invalid params")));
    }

    @Test
    public void unknownHandleIsOnlyLogged() throws Exception {
        // An unknown handle still returns true. The rejection shows only in the log, which is
        // checked after a getter has waited for the handler thread.
        assertTrue(service.pause("task-9"));
        service.getUploadSpeed();
        assertTrue(ShadowLog.getLogsForTag("saturn_pcdn").stream()
                .anyMatch(item -> item.msg.equals("pause invalid handle=task-9")));
    }

    @Test
    public void resumeOnlyFromPausedState() {
        // The downloader is driven directly, without the service, so the cap is set in bytes/s: 16
        // KB/s keeps the task running until it is paused.
        Engine.downloadSpeed = 16 * 1024;
        P2pDownloader downloader = new P2pDownloader();
        IP2pCallback callback = proxy.new DownloadCallback(events, "md5-s");
        String handle = downloader.download(fileUrl, "md5-s", 0, callback);
        assertTrue(downloader.pause(handle));
        // canceled after the pause, so its state is no longer 3: a fresh task starts
        assertTrue(downloader.cancel(handle));
        assertNotEquals(handle, downloader.download(fileUrl, "md5-s", 0, callback));
    }

    /**
     * Caps the speed at 16 KB/s and waits for the cap to apply before starting, then waits for the
     * first progress event, so the task is running when the caller acts on it.
     */
    private String startSlow(String url, String ticket) throws Exception {
        service.setDownloadSpeed(16);
        service.getDownloadSpeed();
        String handle = service.download(url, ticket, 0, events);
        progress = events.await("progress");
        return handle;
    }

    /**
     * The downloaded file sits in the app cache dir under the ticket as its name.
     */
    private File cached(String ticket) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), ticket);
    }

    /**
     * Serves the data on loopback, from a Range offset if asked; "/cut" stops halfway.
     */
    private String serve(String path) throws Exception {
        // Port 0 lets the system choose a free port, which the returned URL then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Strips every non-digit from the Range header, so "bytes=1000-" gives 1000. This
            // reading holds only for an open-ended range.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            boolean cut = exchange.getRequestURI().getPath().equals("/cut");
            // The declared length is SIZE - from even for "/cut", so the short write there leaves
            // the body incomplete.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, SIZE - from);
            // Writes from offset from: the rest of the data, or SIZE/2 bytes for "/cut".
            exchange.getResponseBody().write(data, from, cut ? SIZE / 2 : SIZE - from);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Each callback becomes one string on a queue, so tests compare whole events, arguments
     * included.
     */
    private static final class Events extends PcdnCallback.Stub {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onStarted(String fileId, long size, long total) {
            queue.add("started " + fileId + " " + size + " " + total);
        }

        @Override
        public void onProgress(long progress, long speed) {
            queue.add("progress " + progress + " " + speed);
        }

        @Override
        public void onFinished(long size, long total) {
            queue.add("finished " + size + " " + total);
        }

        @Override
        public void onFailed(int errorCode, String msg, long size) {
            queue.add("failed " + errorCode + " \"" + msg + "\" " + size);
        }

        @Override
        public void onPaused() {
            queue.add("paused");
        }

        @Override
        public void onCanceled() {
            queue.add("canceled");
        }

        String await(String kind) throws InterruptedException {
            // Waits up to 10 seconds for each event and drops events of other kinds, which are
            // lost to later awaits. Throws AssertionError when nothing arrives within 10 seconds.
            for (String event; (event = queue.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (event.startsWith(kind)) {
                    return event;
                }
            }
            throw new AssertionError("no " + kind);
        }
    }
}
