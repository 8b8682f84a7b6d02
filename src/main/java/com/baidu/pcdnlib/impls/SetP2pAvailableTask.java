package com.baidu.pcdnlib.impls;

import com.baidu.pcdnlib.log.Log2;

public final class SetP2pAvailableTask implements Runnable {
    private final PcdnContext owner;
    private final boolean available;

    public SetP2pAvailableTask(PcdnContext context, boolean enabled) {
        owner = context;
        available = enabled;
    }

    @Override
    public final void run() {
        final PcdnContext context = owner;
        final boolean enabled = available;

        Log2.info("PCDNContext::setP2pAvailable(%b) begin", enabled);
        long start = System.currentTimeMillis();
        // A zero return is logged as success. The result never reaches the caller.
        boolean result = context.proxy.nativeSetP2pAvailable(enabled) == 0;
        Log2.info("PCDNContext::setP2pAvailable(%b) end=%b,%dms", enabled, result,
                (System.currentTimeMillis() - start));
    }
}
