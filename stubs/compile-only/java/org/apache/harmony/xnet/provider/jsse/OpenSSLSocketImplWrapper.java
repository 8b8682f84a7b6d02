/*
 * Compile-only stand-in for org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImplWrapper of Android API
 * 14-18 (absent from android-all 35): an OpenSSLSocketImpl layered over a connected Socket. Only on
 * the main compile path (-sourcepath ... -implicit:none), never in the jar or on the test
 * classpath; on a device the platform class is used.
 */
package org.apache.harmony.xnet.provider.jsse;

import java.net.Socket;

public class OpenSSLSocketImplWrapper extends OpenSSLSocketImpl {
    private final Socket socket;
    private final boolean autoClose;

    protected OpenSSLSocketImplWrapper(Socket socket, String host, int port, boolean autoClose,
                                       SSLParametersImpl sslParameters) {
        super(host, port, sslParameters);
        this.socket = socket;
        this.autoClose = autoClose;
    }
}
