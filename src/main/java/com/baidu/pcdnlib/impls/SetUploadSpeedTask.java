/*
 * Applies an upload speed limit through the native layer on the handler thread and logs success
 * and elapsed time.
 */
package com.baidu.pcdnlib.impls;

import com.baidu.pcdnlib.log.Log2;

public final class SetUploadSpeedTask implements Runnable {
    private final PcdnContext owner;
    private final int speed;

    public SetUploadSpeedTask(PcdnContext context, int uploadSpeed) {
        this.owner = context;
        speed = uploadSpeed;
    }

    @Override
    public final void run() {
        Log2.info("PCDNContext::setUploadSpeed(%d) begin", speed);
        long start = System.currentTimeMillis();
        // Scaled by 1024, so 100 becomes 102400, the same factor GetUploadSpeedTask divides by.
        boolean result = owner.proxy.nativeSetUploadSpeed(speed * 1024) == 0;
        Log2.info("PCDNContext::setUploadSpeed(%d) end=%b,%dms", speed, result,
                (System.currentTimeMillis() - start));
    }
}
