/*
 * Deletes a file through the native layer on the handler thread and logs success and elapsed time.
 * The caller gets no result back.
 */
package com.baidu.pcdnlib.impls;

import android.util.Log;

import com.baidu.pcdnlib.log.Log2;

public final class DeleteFileTask implements Runnable {
    private final PcdnContext owner;
    private final String path;
    private final String md5;

    public DeleteFileTask(PcdnContext context, String path, String md5) {
        owner = context;
        this.path = path;
        this.md5 = md5;
    }

    @Override
    public final void run() {
        Log2.println(Log.INFO, "PCDNContext::deleteFile begin");
        long start = System.currentTimeMillis();
        // A native return of 0 counts as success. Any other value is only logged as false.
        int ret = owner.proxy.nativeDeleteFile(path, md5);
        Log2.info("PCDNContext::deleteFile end=%b,%dms", ret == 0, (System.currentTimeMillis() - start));
    }
}
