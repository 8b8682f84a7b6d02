package com.baidu.pcdnlib.impls;

import com.baidu.pcdnlib.log.Log2;

public final class SetP2pSwitchTask implements Runnable {
    private final PcdnContext owner;
    private final boolean enabled;

    public SetP2pSwitchTask(PcdnContext context, boolean state) {
        owner = context;
        enabled = state;
    }

    @Override
    public final void run() {
        final PcdnContext context = owner;
        final boolean state = enabled;

        Log2.info("PCDNContext::setP2pSwitch(%b) begin", state);
        long start = System.currentTimeMillis();
        // A zero return is logged as success. The binder call already returned true.
        boolean result = context.proxy.nativeSetP2pSwitch(state) == 0;
        Log2.info("PCDNContext::setP2pSwitch(%b) end=%b,%dms", state, result,
                (System.currentTimeMillis() - start));
    }
}
