/*
 * Turns the native P2P switch on or off on the handler thread. Tasks run in post order, so an
 * isP2pSwitchOn call made afterwards reads the value after this call completes.
 */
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
        Log2.info("PCDNContext::setP2pSwitch(%b) begin", enabled);
        long start = System.currentTimeMillis();
        boolean result = owner.proxy.nativeSetP2pSwitch(enabled) == 0;
        Log2.info("PCDNContext::setP2pSwitch(%b) end=%b,%dms", enabled, result,
                (System.currentTimeMillis() - start));
    }
}
