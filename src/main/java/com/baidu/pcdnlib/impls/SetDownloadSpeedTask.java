/*
 * Applies a download speed limit through the native layer on the handler thread and logs success
 * and elapsed time.
 */
package com.baidu.pcdnlib.impls;

import com.baidu.pcdnlib.log.Log2;

public final class SetDownloadSpeedTask implements Runnable {
    private final PcdnContext owner;
    private final int speed;

    public SetDownloadSpeedTask(PcdnContext context, int downloadSpeed) {
        this.owner = context;
        speed = downloadSpeed;
    }

    @Override
    public final void run() {
        Log2.info("PCDNContext::setDownloadSpeed begin(%d)", speed);
        long start = System.currentTimeMillis();
        // Scaled by 1024, so 500 becomes 512000. The int multiplication overflows for inputs above
        // 2097151.
        boolean result = owner.proxy.nativeSetDownloadSpeed(speed * 1024) == 0;
        Log2.info("PCDNContext::setDownloadSpeed(%d) end=%b,%dms", speed, result,
                (System.currentTimeMillis() - start));
    }
}
