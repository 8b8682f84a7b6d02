/*
 * Stand-in for the native pcdnsdk engine: the native methods of PCDNServiceProxy, answered by
 * Engine. Registered as a Robolectric shadow in robolectric.properties.
 */
package com.baidu.pcdnlib.engine;

import com.baidu.pcdnlib.impls.PCDNServiceProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(PCDNServiceProxy.class)
public class ShadowPCDNServiceProxy {

    @Implementation
    protected int nativeInit(String filesDir, String cacheDir, int appId) {
        return Engine.init(filesDir, cacheDir, appId);
    }

    @Implementation
    protected int nativeSetDownloadSpeed(int speed) {
        Engine.downloadSpeed = speed;
        return 0;
    }

    @Implementation
    protected int nativeGetDownloadSpeed() {
        return Engine.downloadSpeed;
    }

    @Implementation
    protected int nativeSetUploadSpeed(int speed) {
        Engine.uploadSpeed = speed;
        return 0;
    }

    @Implementation
    protected int nativeGetUploadSpeed() {
        return Engine.uploadSpeed;
    }

    @Implementation
    protected int nativeGetP2pSwitch() {
        return Engine.p2pSwitch ? 1 : 0;
    }

    @Implementation
    protected int nativeSetP2pSwitch(boolean enabled) {
        Engine.p2pSwitch = enabled;
        return 0;
    }

    @Implementation
    protected int nativeSetP2pAvailable(boolean available) {
        Engine.p2pAvailable = available;
        return 0;
    }

    @Implementation
    protected int nativeDeleteFile(String path, String md5) {
        return Engine.deleteFile(path);
    }
}
