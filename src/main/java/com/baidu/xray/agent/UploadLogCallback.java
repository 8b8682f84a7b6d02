package com.baidu.xray.agent;

/**
 * Told how a log upload ended.
 */
public interface UploadLogCallback {
    /**
     * Invoked when the log upload finished without error.
     */
    void onSuccess();

    /**
     * Receives the reason text when the log upload failed.
     */
    void onFailed(String reason);
}
