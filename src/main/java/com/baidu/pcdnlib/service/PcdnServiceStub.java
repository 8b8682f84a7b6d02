/*
 * Implements the AIDL PCDN service on top of the PcdnContext singleton. Construction queues native
 * initialization. download runs directly on the calling thread and creates or reuses one
 * downloader per ticket. pause, cancel, deleteFile and every setter post a task to the shared
 * handler thread and return true at once without waiting. The three getters block for up to 10
 * seconds each through PcdnContext.
 */
package com.baidu.pcdnlib.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.pcdnlib.aidl.PcdnCallback;
import com.baidu.pcdnlib.aidl.PcdnService;
import com.baidu.pcdnlib.impls.CancelTask;
import com.baidu.pcdnlib.impls.DeleteFileTask;
import com.baidu.pcdnlib.impls.InitTask;
import com.baidu.pcdnlib.impls.P2pDownloader;
import com.baidu.pcdnlib.impls.PCDNServiceProxy;
import com.baidu.pcdnlib.impls.PauseTask;
import com.baidu.pcdnlib.impls.PcdnContext;
import com.baidu.pcdnlib.impls.SetDownloadSpeedTask;
import com.baidu.pcdnlib.impls.SetP2pAvailableTask;
import com.baidu.pcdnlib.impls.SetP2pSwitchTask;
import com.baidu.pcdnlib.impls.SetUploadSpeedTask;
import com.baidu.pcdnlib.interfaces.IP2pDownloader;
import com.baidu.pcdnlib.log.Log2;

public final class PcdnServiceStub extends PcdnService.Stub {
    private final Context context;

    public PcdnServiceStub(Context appContext, int appId) {
        this.context = appContext;

        PcdnContext pcdnContext = PcdnContext.getInstance();
        // Initialization is only queued. Later posted tasks run after it, but download calls the
        // native downloader directly and is not ordered behind it.
        pcdnContext.handler.post(new InitTask(pcdnContext, appContext, appId));
    }

    @Override
    public final String download(String url, String ticket, int speed, PcdnCallback callback) {
        PcdnContext pcdnContext = PcdnContext.getInstance();
        Log2.println(Log.INFO, "PCDNContext::download begin");
        PCDNServiceProxy proxy = pcdnContext.proxy;
        String taskHandle;
        // A null or empty url or ticket skips the native call and gives back an empty handle.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(ticket)) {
            // one downloader per key, created on first request
            IP2pDownloader downloader = proxy.downloaders.get(ticket);
            if (downloader == null) {
                downloader = new P2pDownloader();
                // Stored before download is called, so the next request with the same ticket
                // reuses this downloader until a finish, failure or cancel releases it.
                proxy.downloaders.put(ticket, downloader);
            }
            // The proxy callback is built with the ticket; its release step removes the downloader
            // under that same key.
            taskHandle = downloader.download(url, ticket, speed, proxy.new DownloadCallback(callback, ticket));
        } else {
            Log2.println(Log.ERROR, "download with invalid params");
            taskHandle = "";
        }
        Log2.info("PCDNContext::download end=%s", taskHandle);
        return taskHandle;
    }

    @Override
    public final boolean pause(String taskHandle) {
        PcdnContext pcdnContext = PcdnContext.getInstance();
        pcdnContext.handler.post(new PauseTask(pcdnContext, taskHandle));

        // True only means the pause was queued. PauseTask logs an unknown handle later, and the
        // caller is not told.
        return true;
    }

    @Override
    public final boolean cancel(String taskHandle) {
        PcdnContext pcdnContext = PcdnContext.getInstance();
        pcdnContext.handler.post(new CancelTask(pcdnContext, taskHandle));
        // Queued like pause. The native cancel result is only logged.
        return true;
    }

    @Override
    public final boolean setDownloadSpeed(int speed) {
        PcdnContext pcdnContext = PcdnContext.getInstance();
        pcdnContext.handler.post(new SetDownloadSpeedTask(pcdnContext, speed));
        // Returns before the limit is applied. SetDownloadSpeedTask multiplies the value by 1024.
        return true;
    }

    @Override
    public final int getDownloadSpeed() {
        // Blocks the calling thread for up to 10 seconds and returns -1 if the handler thread did
        // not answer in time.
        return PcdnContext.getInstance().getDownloadSpeed();
    }

    @Override
    public final boolean setUploadSpeed(int speed) {
        PcdnContext pcdnContext = PcdnContext.getInstance();
        pcdnContext.handler.post(new SetUploadSpeedTask(pcdnContext, speed));
        return true;
    }

    @Override
    public final int getUploadSpeed() {
        return PcdnContext.getInstance().getUploadSpeed();
    }

    @Override
    public final boolean isP2pSwitchOn() {
        return PcdnContext.getInstance().isP2pSwitchOn();
    }

    @Override
    public final boolean setP2pSwitch(boolean enabled) {
        PcdnContext pcdnContext = PcdnContext.getInstance();
        pcdnContext.handler.post(new SetP2pSwitchTask(pcdnContext, enabled));
        return true;
    }

    @Override
    public final boolean setP2pAvailable(boolean available) {
        PcdnContext pcdnContext = PcdnContext.getInstance();
        pcdnContext.handler.post(new SetP2pAvailableTask(pcdnContext, available));
        return true;
    }

    @Override
    public final boolean deleteFile(String path, String md5) {
        PcdnContext pcdnContext = PcdnContext.getInstance();
        // The deletion outcome is only logged by DeleteFileTask.
        pcdnContext.handler.post(new DeleteFileTask(pcdnContext, path, md5));
        return true;
    }
}
