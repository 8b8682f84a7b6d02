package com.baidu.xray.agent;

/**
 * Told how a file upload ended.
 */
public interface UploadFileCallback {
    /**
     * Invoked when the file upload finished without error.
     */
    void onSuccess();

    /**
     * Receives the reason text when the file upload failed.
     */
    void onFailed(String reason);
}
