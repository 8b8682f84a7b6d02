package com.baidu.pcdnlib.impls;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.pcdnlib.interfaces.IP2pCallback;
import com.baidu.pcdnlib.interfaces.IP2pDownloader;
import com.baidu.pcdnlib.log.Log2;

/**
 * Wraps the native downloader. While a task is running, a new download request only replaces the callback and
 * gets the running task's handle; otherwise a paused task is resumed or a new task is started.
 */
public class P2pDownloader implements IP2pCallback, IP2pDownloader {

    private volatile IP2pCallback callback;
    private String taskHandle = "";
    private String pausedHandle = "";
    private long totalSize = 0;
    private volatile boolean downloading = false;

    /**
     * Calls the native layer to create a new task or resume a paused task, if no task is downloading yet.
     *
     * @return String task handle
     */
    @Override
    public String download(String url, String ticket, int speed, IP2pCallback taskCallback) {
        // The callback is replaced even while a task is running, so later events go to the newest
        // caller.
        callback = taskCallback;

        if (downloading) {
            Log2.println(Log.WARN, "callback replaced");
        } else {
            // Resume is tried only for a remembered paused handle whose native state is 3. If
            // resume returns nonzero, a fresh native task is started instead.
            if (!TextUtils.isEmpty(pausedHandle) && 3 == nativeGetState(pausedHandle)) {
                int ret = nativeResume(pausedHandle);
                Log2.info("resume(%s):%d", url, ret);
                if (0 == ret) {
                    downloading = true;
                    // The resumed handle is returned without updating taskHandle, so a later call
                    // made while downloading returns the older taskHandle.
                    return pausedHandle;
                }
            }

            taskHandle = nativeDownload(url, ticket, speed);
            // An empty handle from native means no task started, so downloading stays false.
            downloading = !TextUtils.isEmpty(taskHandle);
            Log2.info("download(%s):%s", url, taskHandle);
        }

        return taskHandle;
    }

    /**
     * Calls the native layer to pause given task.
     *
     * @param taskHandle String
     * @return true if successfully paused.
     */
    @Override
    public boolean pause(String taskHandle) {
        int ret = nativePause(taskHandle);
        Log2.info("pause(%s):%d", taskHandle, ret);
        if (ret == 0) {
            // Only a successful pause is remembered for later resume.
            pausedHandle = taskHandle;
        }

        return ret == 0;
    }

    /**
     * Calls the native layer to cancel given task.
     *
     * @param taskHandle String
     * @return true if successfully canceled.
     */
    @Override
    public boolean cancel(String taskHandle) {
        int ret = nativeCancel(taskHandle);
        Log2.info("cancel(%s):%d", taskHandle, ret);
        return ret == 0;
    }

    @Override
    public void onStarted(String fileId, long downloaded, long total) {
        // The total from the start event is kept, and the finish event reports it instead of its
        // own argument.
        totalSize = total;
        callback.onStarted(fileId, downloaded, total);
    }

    @Override
    public void onProgress(long downloaded, long speed) {
        callback.onProgress(downloaded, speed);
    }

    @Override
    public void onFinished(long total) {
        downloading = false;
        callback.onFinished(totalSize);
    }

    @Override
    public void onFailed(int error) {
        downloading = false;
        callback.onFailed(error);
    }

    @Override
    public void onPaused() {
        downloading = false;
        callback.onPaused();
    }

    @Override
    public void onCanceled(int error) {
        Log2.info("onCanceled=%d", error);
        downloading = false;
        callback.onCanceled(error);
    }

    private native String nativeDownload(String url, String ticket, int speed);

    private native int nativePause(String taskHandle);

    private native int nativeCancel(String taskHandle);

    private native int nativeGetState(String taskHandle);

    private native int nativeResume(String taskHandle);
}
