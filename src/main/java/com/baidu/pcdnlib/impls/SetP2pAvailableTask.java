/*
 * Passes the P2P availability flag to the native layer on the handler thread and logs whether it
 * returned 0 and how long it took. PcdnServiceStub.setP2pAvailable reports true before this runs.
 */
package com.baidu.pcdnlib.impls;

import com.baidu.pcdnlib.log.Log2;

public final class SetP2pAvailableTask implements Runnable {
    private final PcdnContext owner;
    private final boolean available;

    public SetP2pAvailableTask(PcdnContext context, boolean available) {
        owner = context;
        this.available = available;
    }

    @Override
    public final void run() {
        Log2.info("PCDNContext::setP2pAvailable(%b) begin", available);
        long start = System.currentTimeMillis();
        boolean result = owner.proxy.nativeSetP2pAvailable(available) == 0;
        Log2.info("PCDNContext::setP2pAvailable(%b) end=%b,%dms", available, result,
                (System.currentTimeMillis() - start));
    }
}
