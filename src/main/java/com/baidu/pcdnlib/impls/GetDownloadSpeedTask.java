/*
 * Reads the native download speed on the handler thread for PcdnContext.getDownloadSpeed, which
 * waits on the latch and then reads the shared reference.
 */
package com.baidu.pcdnlib.impls;

import android.util.Log;

import com.baidu.pcdnlib.log.Log2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class GetDownloadSpeedTask implements Runnable {
    private final PcdnContext owner;
    private final AtomicReference<Integer> result;
    private final CountDownLatch latch;

    GetDownloadSpeedTask(PcdnContext context, AtomicReference<Integer> downloadResult, CountDownLatch downloadLatch) {
        owner = context;
        result = downloadResult;
        latch = downloadLatch;
    }

    @Override
    public final void run() {
        Log2.println(Log.INFO, "PCDNContext::getDownloadSpeed begin");
        // Integer division truncates, so a native value of 3000 becomes 2, which is logged as
        // KB/s.
        int speed = owner.proxy.nativeGetDownloadSpeed() / 1024;

        Log2.info("getDownloadSpeed:%d KB/s", speed);
        result.set(speed);
        Log2.println(Log.INFO, "PCDNContext::getDownloadSpeed end");
        // Counted down last, after the result is set, so the released caller sees the value.
        latch.countDown();
    }
}
