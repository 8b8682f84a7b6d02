/*
 * Reads the native upload speed on the handler thread for PcdnContext.getUploadSpeed, which waits
 * on the latch and then reads the shared reference.
 */
package com.baidu.pcdnlib.impls;

import android.util.Log;

import com.baidu.pcdnlib.log.Log2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class GetUploadSpeedTask implements Runnable {
    private final PcdnContext owner;
    private final AtomicReference<Integer> result;
    private final CountDownLatch latch;

    GetUploadSpeedTask(PcdnContext context, AtomicReference<Integer> uploadResult, CountDownLatch uploadLatch) {
        owner = context;
        result = uploadResult;
        latch = uploadLatch;
    }

    @Override
    public final void run() {
        Log2.println(Log.INFO, "PCDNContext::getUploadSpeed begin");
        // Integer division truncates, so a native value of 5000 becomes 4, which is logged as
        // KB/s.
        int speed = owner.proxy.nativeGetUploadSpeed() / 1024;

        Log2.info("getUploadSpeed:%d KB/s", speed);
        result.set(speed);
        Log2.println(Log.INFO, "PCDNContext::getUploadSpeed end");
        // Counted down last, after the result is set, so the released caller sees the value.
        latch.countDown();
    }
}
