/*
 * Stand-in for the native pcdnsdk engine: the native methods of P2pDownloader, answered by Engine,
 * which calls back on this P2pDownloader. Registered as a Robolectric shadow in
 * robolectric.properties.
 */
package com.baidu.pcdnlib.engine;

import com.baidu.pcdnlib.impls.P2pDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(P2pDownloader.class)
public class ShadowP2pDownloader {
    @RealObject
    private P2pDownloader downloader;

    @Implementation
    protected String nativeDownload(String url, String ticket, int speed) {
        return Engine.download(downloader, url, ticket);
    }

    @Implementation
    protected int nativePause(String taskHandle) {
        return Engine.pause(taskHandle);
    }

    @Implementation
    protected int nativeCancel(String taskHandle) {
        return Engine.cancel(taskHandle);
    }

    @Implementation
    protected int nativeGetState(String taskHandle) {
        return Engine.state(taskHandle);
    }

    @Implementation
    protected int nativeResume(String taskHandle) {
        return Engine.resume(taskHandle);
    }
}
