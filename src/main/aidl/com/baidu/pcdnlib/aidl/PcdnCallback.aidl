package com.baidu.pcdnlib.aidl;

interface PcdnCallback {
    void onStarted(String url, long size, long total);
    void onProgress(long progress, long speed);
    void onFinished(long size, long speed);
    void onFailed(int errorCode, String msg, long size);
    void onPaused();
    void onCanceled();
}
