package com.baidu.pcdnlib.impls;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.pcdnlib.interfaces.IP2pDownloader;
import com.baidu.pcdnlib.log.Log2;

public final class CancelTask implements Runnable {
    private final PcdnContext owner;
    private final String handle;

    public CancelTask(PcdnContext context, String taskHandle) {
        owner = context;
        handle = taskHandle;
    }

    @Override
    public final void run() {
        Log2.println(Log.INFO, "PCDNContext::cancel begin");

        PCDNServiceProxy proxy = owner.proxy;
        // The handle is resolved to a ticket first. Handles released after finish, fail or cancel are
        // only logged.
        String ticket = proxy.handleTickets.get(handle);
        if (TextUtils.isEmpty(ticket)) {
            Log2.error("cancel invalid handle=%s", handle);
        } else {
            // The downloader lookup uses the ticket as its key.
            IP2pDownloader downloader = proxy.downloaders.get(ticket);
            if (downloader == null) {
                Log2.error("cancel invalid handle=%s,url=%s", handle, ticket);
            } else {
                downloader.cancel(handle);
            }
        }

        Log2.println(Log.INFO, "PCDNContext::cancel end");
    }
}
