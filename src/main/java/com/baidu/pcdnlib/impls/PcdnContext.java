/*
 * Process-wide singleton that owns the native proxy and one background handler thread, on which
 * posted tasks run one at a time in post order. Its getters turn an asynchronous task into a
 * blocking call. Each one posts a task that carries a fresh latch and reference, waits up to 10
 * seconds, and then reads whatever was set.
 */
package com.baidu.pcdnlib.impls;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.baidu.pcdnlib.log.Log2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class PcdnContext {
    private static final PcdnContext INSTANCE = new PcdnContext();

    public static PcdnContext getInstance() {
        return INSTANCE;
    }

    public final PCDNServiceProxy proxy = new PCDNServiceProxy();
    public final Handler handler;

    private PcdnContext() {
        // Started before getLooper, so the handler is built on a running looper.
        HandlerThread handlerThread = new HandlerThread("pcdn");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

    }

    /**
     * Synchronous query bridged through the handler. After a 10 second timeout or an interrupt,
     * the reference is still null, and -1 is returned.
     */
    public final int getDownloadSpeed() {
        CountDownLatch downloadLatch = new CountDownLatch(1);
        AtomicReference<Integer> downloadResult = new AtomicReference<>();
        // The wait below also covers time spent queued behind earlier tasks on the handler thread.
        handler.post(new GetDownloadSpeedTask(this, downloadResult, downloadLatch));
        try {
            downloadLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        Integer speed = downloadResult.get();
        // A task that finishes late sets only this call's own reference, which nothing reads after
        // the method returns.
        return speed == null ? -1 : speed;
    }

    /**
     * Like getDownloadSpeed, this returns -1 after a timeout or interrupt, and otherwise the KB/s
     * value set by the task.
     */
    public final int getUploadSpeed() {
        CountDownLatch uploadLatch = new CountDownLatch(1);
        AtomicReference<Integer> uploadResult = new AtomicReference<>();
        handler.post(new GetUploadSpeedTask(this, uploadResult, uploadLatch));
        try {
            uploadLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        Integer speed = uploadResult.get();
        return speed == null ? -1 : speed;
    }

    /**
     * Same latch pattern as the speed getters; false after a timeout or an interrupt.
     */
    public final boolean isP2pSwitchOn() {
        CountDownLatch switchLatch = new CountDownLatch(1);
        AtomicReference<Boolean> switchResult = new AtomicReference<>();
        handler.post(new GetP2pSwitchTask(this, switchResult, switchLatch));
        try {
            switchLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Logged here, not in the task, so the line is written even after a timeout.
        Log2.println(Log.INFO, "PCDNContext::getP2pSwitch end");
        return Boolean.TRUE.equals(switchResult.get());
    }
}
