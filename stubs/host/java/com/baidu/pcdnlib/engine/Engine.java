/*
 * Stand-in for the native pcdnsdk engine (libpcdnsdk), which can't be had: the state and the work
 * behind the native methods of PCDNServiceProxy and P2pDownloader. A task copies a file: or
 * loopback http:// URL in chunks to <cacheDir>/<ticket>; state is static and reset() clears it.
 */
package com.baidu.pcdnlib.engine;

import android.os.Handler;
import android.os.Looper;

import com.baidu.pcdnlib.interfaces.IP2pCallback;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// not instrumented, so System.nanoTime is the real clock and not Robolectric's
@DoNotInstrument
public final class Engine {
    public static final int RUNNING = 1;
    public static final int PAUSED = 3;
    public static final int FINISHED = 4;
    public static final int CANCELED = 5;
    public static final int FAILED = 6;
    public static final int ERR_IO = -2;
    private static final int CHUNK = 8192;

    public static volatile String filesDir;
    public static volatile String cacheDir;
    public static volatile int appId;
    public static volatile int downloadSpeed;
    public static volatile int uploadSpeed;
    public static volatile boolean p2pSwitch;
    public static volatile boolean p2pAvailable;
    static final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private static final AtomicInteger lastHandle = new AtomicInteger();

    private Engine() {
    }

    /**
     * Stops every task without callbacks and forgets all state.
     */
    public static void reset() {
        for (Task task : tasks.values()) {
            task.stop(CANCELED);
        }
        tasks.clear();
        lastHandle.set(0);
        filesDir = null;
        cacheDir = null;
        appId = 0;
        downloadSpeed = 0;
        uploadSpeed = 0;
        p2pSwitch = false;
        p2pAvailable = false;
    }

    static int init(String files, String cache, int id) {
        filesDir = files;
        cacheDir = cache;
        appId = id;
        new File(cache).mkdirs();
        return 0;
    }

    static int deleteFile(String path) {
        return new File(path).delete() ? 0 : -1;
    }

    /**
     * Returns the new task's handle after onStarted, or "" for a url other than file: or loopback
     * http://.
     */
    static String download(IP2pCallback target, String url, String ticket) {
        if (!isLocal(url)) {
            return "";
        }
        // before nativeInit, a folder in the temp dir
        File dir = cacheDir != null
                ? new File(cacheDir) : new File(System.getProperty("java.io.tmpdir"), "pcdnsdk");
        dir.mkdirs();
        Task task = new Task("task-" + lastHandle.incrementAndGet(), url, new File(dir, ticket), target);
        tasks.put(task.handle, task);
        task.start();
        return task.handle;
    }

    /**
     * Stops the copy; onPaused follows on the caller's looper, after this returns.
     */
    static int pause(String handle) {
        Task task = tasks.get(handle);
        if (task == null || !task.stop(PAUSED)) {
            return -1;
        }
        new Handler(Looper.myLooper()).post(task.target::onPaused);
        return 0;
    }

    static int resume(String handle) {
        Task task = tasks.get(handle);
        synchronized (Engine.class) {
            if (task == null || task.state != PAUSED) {
                return -1;
            }
            task.state = RUNNING;
            task.stopped = false;
        }
        task.start();
        return 0;
    }

    static int cancel(String handle) {
        Task task = tasks.get(handle);
        if (task == null || !task.stop(CANCELED)) {
            return -1;
        }
        task.target.onCanceled(0);
        return 0;
    }

    static int state(String handle) {
        Task task = tasks.get(handle);
        return task == null ? -1 : task.state;
    }

    /**
     * file: or http:// on localhost or a loopback address literal; names are not resolved.
     */
    private static boolean isLocal(String url) {
        try {
            URL u = new URL(url);
            String host = u.getHost();
            return "file".equals(u.getProtocol()) || "http".equals(u.getProtocol())
                    && (host.equals("localhost") || host.matches("[0-9.]+|\\[[0-9a-fA-F:.]+]")
                    && InetAddress.getByName(host).isLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
    }

    @DoNotInstrument
    static final class Task {
        final String handle;
        final String url;
        final File file;
        final IP2pCallback target;
        volatile int state = RUNNING;
        volatile boolean stopped;
        private long done;
        private long total = -1;
        private Thread thread;

        Task(String handle, String url, File file, IP2pCallback target) {
            this.handle = handle;
            this.url = url;
            this.file = file;
            this.target = target;
        }

        /**
         * Opens the source at the offset, reports onStarted, then copies on a new thread.
         */
        void start() {
            InputStream in;
            try {
                URLConnection connection = new URL(url).openConnection();
                if (done > 0 && connection instanceof HttpURLConnection) {
                    connection.setRequestProperty("Range", "bytes=" + done + "-");
                }
                in = connection.getInputStream();
                long length = connection.getContentLengthLong();
                boolean partial = connection instanceof HttpURLConnection
                        && ((HttpURLConnection) connection).getResponseCode() == 206;
                if (partial) {
                    total = length < 0 ? -1 : done + length;
                } else {
                    total = length;
                    in.skipNBytes(done);
                }
            } catch (IOException e) {
                end(FAILED);
                return;
            }
            target.onStarted(handle, done, total);
            synchronized (Engine.class) {
                thread = new Thread(() -> copy(in), "pcdnsdk-" + handle);
                thread.start();
            }
        }

        private void copy(InputStream source) {
            byte[] buffer = new byte[CHUNK];
            long start = System.nanoTime();
            long copied = 0;
            try (InputStream in = source; OutputStream out = new FileOutputStream(file, done > 0)) {
                int n;
                while (!stopped && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    copied += n;
                    int limit = downloadSpeed;
                    long elapsed = (System.nanoTime() - start) / 1000000;
                    if (limit > 0 && copied * 1000 / limit > elapsed) {
                        Thread.sleep(copied * 1000 / limit - elapsed);
                        elapsed = copied * 1000 / limit;
                    }
                    target.onProgress(done, copied * 1000 / Math.max(1, elapsed));
                }
            } catch (IOException | InterruptedException e) {
                end(FAILED);
                return;
            }
            // a source that ends short of its announced length has failed
            end(total < 0 || done == total ? FINISHED : FAILED);
        }

        /**
         * Moves a running task to its end state and calls back, unless pause or cancel came first.
         */
        private void end(int endState) {
            synchronized (Engine.class) {
                if (stopped || state != RUNNING) {
                    return;
                }
                state = endState;
            }
            if (endState == FINISHED) {
                target.onFinished(done);
            } else {
                target.onFailed(ERR_IO);
            }
        }

        /**
         * Stops the copy thread and waits for it; false if the task can't move to that state.
         */
        boolean stop(int newState) {
            Thread copying;
            synchronized (Engine.class) {
                if (state != RUNNING && !(state == PAUSED && newState == CANCELED)) {
                    return false;
                }
                state = newState;
                stopped = true;
                copying = thread;
            }
            if (copying != null) {
                copying.interrupt();
                try {
                    copying.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return true;
        }
    }
}
