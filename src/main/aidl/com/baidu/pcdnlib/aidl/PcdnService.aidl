package com.baidu.pcdnlib.aidl;

import com.baidu.pcdnlib.aidl.PcdnCallback;

interface PcdnService {
    String download(String url, String ticket, int speed, PcdnCallback callback);
    boolean pause(String taskHandle);
    boolean cancel(String taskHandle);
    boolean setDownloadSpeed(int speed);
    int getDownloadSpeed();
    boolean setUploadSpeed(int speed);
    int getUploadSpeed();
    boolean isP2pSwitchOn();
    boolean setP2pSwitch(boolean enabled);
    boolean setP2pAvailable(boolean available);
    boolean deleteFile(String path, String md5);
}
