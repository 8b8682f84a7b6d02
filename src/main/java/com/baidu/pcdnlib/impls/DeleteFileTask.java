package com.baidu.pcdnlib.impls;

import android.util.Log;

import com.baidu.pcdnlib.log.Log2;

/**
 * Despite the field names, the first argument is passed to native as given and the second is md5.
 */
public final class DeleteFileTask implements Runnable {
    private final PcdnContext owner;
    private final String url;
    private final String path;

    public DeleteFileTask(PcdnContext context, String fileUrl, String md5) {
        owner = context;
        url = fileUrl;
        path = md5;
    }

    @Override
    public final void run() {
        final PcdnContext context = owner;
        final String fileUrl = url;
        final String md5 = path;

        Log2.println(Log.INFO, "PCDNContext::deleteFile begin");
        long start = System.currentTimeMillis();
        int ret = context.proxy.nativeDeleteFile(fileUrl, md5);
        // Logs success as a zero result code plus the elapsed time. Failure is not reported to the
        // caller.
        Log2.info("PCDNContext::deleteFile end=%b,%dms", ret == 0, (System.currentTimeMillis() - start));
    }
}
