package com.baidu.pcdnlib.aidl;

interface PcdnCallback {
    void onStarted(String fileId, long size, long total);
    void onProgress(long progress, long speed);
    void onFinished(long size, long total);
    void onFailed(int errorCode, String msg, long size);
    void onPaused();
    void onCanceled();
}
