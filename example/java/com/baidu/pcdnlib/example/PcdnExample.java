/*
 * Binds PCDNService inside Robolectric and calls it through its AIDL interface, the way a client
 * app would. It first sets and reads back the speed limits and P2P switches, then tries a download
 * with an empty URL. It then starts the real download and follows it through a Printer callback.
 * Printer queues each callback's name, and until() blocks on that queue. This lets the run pause
 * or cancel after the first progress and then wait for a terminal event. Last, it checks the MD5
 * of the file in the cache directory and asks the service to delete it.
 */
package com.baidu.pcdnlib.example;

import android.content.Context;
import android.content.Intent;

import com.baidu.pcdnlib.aidl.PcdnCallback;
import com.baidu.pcdnlib.aidl.PcdnService;
import com.baidu.pcdnlib.services.PCDNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Binds PCDNService as a client would and runs its jobs on the input given by -D properties:
 * pcdn.url (file: or http://127.0.0.1 url) and pcdn.ticket (md5) are required; pcdn.interval,
 * pcdn.speed (download limit, KB/s), pcdn.upload (KB/s), pcdn.p2p (true/false) and pcdn.demo
 * (pause or cancel, after the first progress) are optional.
 */
@RunWith(RobolectricTestRunner.class)
public class PcdnExample {

    @Test
    public void run() throws Exception {
        // Both required properties are read first, so a missing one fails the run before the
        // service is created.
        String url = required("pcdn.url");
        String ticket = required("pcdn.ticket");
        // Sent to the service as the "interval" extra on the bind intent; the default is 500.
        int interval = Integer.getInteger("pcdn.interval", 500);
        int speed = Integer.getInteger("pcdn.speed", 0);
        int upload = Integer.getInteger("pcdn.upload", 0);
        boolean p2p = Boolean.parseBoolean(System.getProperty("pcdn.p2p", "true"));
        String demo = System.getProperty("pcdn.demo", "");
        // Routes android.util.Log output, including the service's own logs, to stdout among the
        // printed results.
        ShadowLog.stream = System.out;

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, PCDNService.class).putExtra("interval", interval);
        // onBind returns the service's binder, and asInterface wraps it, so every call below runs
        // in this process.
        PcdnService service = PcdnService.Stub.asInterface(
                Robolectric.buildService(PCDNService.class, intent).create().get().onBind(intent));

        System.out.println("setDownloadSpeed(" + speed + ") -> " + service.setDownloadSpeed(speed));
        System.out.println("setUploadSpeed(" + upload + ") -> " + service.setUploadSpeed(upload));
        System.out.println("getDownloadSpeed() -> " + service.getDownloadSpeed() + " KB/s");
        System.out.println("getUploadSpeed() -> " + service.getUploadSpeed() + " KB/s");
        System.out.println("setP2pSwitch(" + p2p + ") -> " + service.setP2pSwitch(p2p));
        System.out.println("isP2pSwitchOn() -> " + service.isP2pSwitchOn());
        System.out.println("setP2pAvailable(" + p2p + ") -> " + service.setP2pAvailable(p2p));
        // A separate Printer keeps any callbacks from this empty-URL probe out of the real
        // download's queue.
        System.out.println("download(\"\", ticket) -> \"" + service.download("", ticket, 0, new Printer()) + "\"");

        Printer printer = new Printer();
        String handle = service.download(url, ticket, 0, printer);
        System.out.println("download(" + url + ", " + ticket + ") -> \"" + handle + "\"");
        // An empty handle means the service refused the download, so nothing is left to wait for.
        if (handle.isEmpty()) {
            return;
        }
        if (demo.equals("pause")) {
            // Waits for the first onProgress, so the pause lands on a running download.
            printer.until("progress");
            System.out.println("pause(" + handle + ") -> " + service.pause(handle));
            printer.until("paused");
            // Reuses the same printer, so the final wait also sees the resumed download's
            // callbacks.
            System.out.println("download again -> \"" + service.download(url, ticket, 0, printer) + "\"");
        } else if (demo.equals("cancel")) {
            printer.until("progress");
            System.out.println("cancel(" + handle + ") -> " + service.cancel(handle));
        }
        // Any of the three terminal callbacks ends the wait; earlier progress events are skipped.
        printer.until("finished", "failed", "canceled");

        // The example expects the output file in the app cache directory, named by the ticket.
        File file = new File(context.getCacheDir(), ticket);
        // BigInteger with signum 1 treats the digest as unsigned, and %032x restores leading
        // zeros; a missing file prints "-".
        String md5 = file.exists()
                ? String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                        .digest(Files.readAllBytes(file.toPath())))) : "-";
        System.out.println("downloaded " + file + ": " + file.length() + " bytes, md5 " + md5);
        System.out.println("deleteFile(" + file + ") -> " + service.deleteFile(file.getPath(), ticket));
        service.getDownloadSpeed();
        System.out.println("exists after deleteFile: " + file.exists());
    }

    private static String required(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            // Names the missing -D flag, so the failure message shows what to pass.
            throw new IllegalArgumentException("-D" + name + " is required");
        }
        return value;
    }

    /**
     * Prints each callback and hands its name to the waiting example.
     */
    private static final class Printer extends PcdnCallback.Stub {
        /**
         * Unbounded queue: callback threads add to it without blocking, and until() drains it in
         * arrival order.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onStarted(String fileId, long size, long total) {
            print("started", "onStarted(" + fileId + ", " + size + ", " + total + ")");
        }

        @Override
        public void onProgress(long progress, long speed) {
            print("progress", "onProgress(" + progress + ", " + speed + ")");
        }

        @Override
        public void onFinished(long size, long total) {
            print("finished", "onFinished(" + size + ", " + total + ")");
        }

        @Override
        public void onFailed(int errorCode, String msg, long size) {
            print("failed", "onFailed(" + errorCode + ", \"" + msg + "\", " + size + ")");
        }

        @Override
        public void onPaused() {
            print("paused", "onPaused()");
        }

        @Override
        public void onCanceled() {
            print("canceled", "onCanceled()");
        }

        /**
         * Prints before queueing, so a callback's line always appears before the example reacts to
         * it.
         */
        private void print(String event, String line) {
            System.out.println("  callback " + line);
            events.add(event);
        }

        /**
         * Discards every event not in ends; for example, until("paused") skips any onProgress that
         * arrives after pause().
         */
        void until(String... ends) throws InterruptedException {
            String event;
            do {
                // The 60 s limit applies to each event, not to the whole wait, so a download that
                // keeps reporting progress can run longer.
                event = events.poll(60, TimeUnit.SECONDS);
                if (event == null) {
                    throw new AssertionError("no callback for 60 s");
                }
            } while (!Arrays.asList(ends).contains(event));
        }
    }
}
