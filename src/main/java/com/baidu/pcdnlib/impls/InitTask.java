/*
 * Initializes the native engine on the handler thread with the app's files and cache directory
 * paths and its app id. PcdnServiceStub posts it from its constructor, so later tasks posted to
 * the same handler run after it.
 */
package com.baidu.pcdnlib.impls;

import android.content.Context;

import com.baidu.pcdnlib.log.Log2;

public final class InitTask implements Runnable {
    private final PcdnContext owner;
    private final Context appContext;
    private final int appId;

    public InitTask(PcdnContext context, Context appContext, int appId) {
        owner = context;
        this.appContext = appContext;
        this.appId = appId;
    }

    @Override
    public final void run() {
        PCDNServiceProxy proxy = owner.proxy;
        String filesDir = appContext.getFilesDir().getAbsolutePath();
        String cacheDir = appContext.getCacheDir().getAbsolutePath();

        long start = System.currentTimeMillis();
        // The native return code is only logged. Nothing checks it.
        int ret = proxy.nativeInit(filesDir, cacheDir, appId);
        Log2.info("init(%s,%s,%d):%d,%dms",
                filesDir,
                cacheDir, appId, ret,
                (System.currentTimeMillis() - start));
    }
}
