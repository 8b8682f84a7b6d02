/*
 * Reads the native P2P switch on the handler thread and hands the result to
 * PcdnContext.isP2pSwitchOn, which is blocked on the latch.
 */
package com.baidu.pcdnlib.impls;

import android.util.Log;

import com.baidu.pcdnlib.log.Log2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class GetP2pSwitchTask implements Runnable {
    private final PcdnContext owner;
    private final AtomicReference<Boolean> result;
    private final CountDownLatch latch;

    GetP2pSwitchTask(PcdnContext context, AtomicReference<Boolean> switchResult, CountDownLatch switchLatch) {
        owner = context;
        result = switchResult;
        latch = switchLatch;
    }

    @Override
    public final void run() {
        Log2.println(Log.INFO, "PCDNContext::getP2pSwitch begin");
        // Any positive native value means on, and zero or a negative value means off.
        boolean state = owner.proxy.nativeGetP2pSwitch() > 0;
        Log2.info("getP2pSwitch:%b", state);
        result.set(state);
        // Released only after the result is set, so the waiting caller reads it.
        latch.countDown();
    }
}
