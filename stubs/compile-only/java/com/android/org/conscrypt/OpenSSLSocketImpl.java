/*
 * Compile-only stand-in for com.android.org.conscrypt.OpenSSLSocketImpl in its Android API 19-23
 * shape: public, concrete, constructors ending in SSLParametersImpl, non-final get/setSoTimeout
 * and handshakeCompleted(). (In android-all 35 it is abstract with package-private constructors.)
 * Only on the main compile path (-sourcepath ... -implicit:none), never in the jar or on the test
 * classpath, so none of it runs: on a device the platform class is used. It keeps what it is given;
 * the TLS work itself (handshake, session, streams) exists only in the platform class.
 */
package com.android.org.conscrypt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class OpenSSLSocketImpl extends SSLSocket {
    protected final SSLParametersImpl sslParameters;
    private final String hostname;
    private final int remotePort;
    private boolean useClientMode = true;
    private boolean needClientAuth;
    private boolean wantClientAuth;
    private boolean enableSessionCreation = true;

    protected OpenSSLSocketImpl(SSLParametersImpl sslParameters) {
        this((String) null, -1, sslParameters);
    }

    protected OpenSSLSocketImpl(String host, int port, SSLParametersImpl sslParameters) {
        this.hostname = host;
        this.remotePort = port;
        this.sslParameters = sslParameters;
    }

    protected OpenSSLSocketImpl(String host, int port, InetAddress localAddress, int localPort,
                                SSLParametersImpl sslParameters) {
        this(host, port, sslParameters);
    }

    protected OpenSSLSocketImpl(InetAddress address, int port, SSLParametersImpl sslParameters) {
        this(address.getHostName(), port, sslParameters);
    }

    protected OpenSSLSocketImpl(InetAddress address, int port, InetAddress localAddress, int localPort,
                                SSLParametersImpl sslParameters) {
        this(address.getHostName(), port, sslParameters);
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public int getPort() {
        return remotePort;
    }

    public void handshakeCompleted() {
    }

    @Override
    public void startHandshake() throws IOException {
        throw new IOException("compile-only stand-in: no TLS engine");
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return super.getSoTimeout();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        super.setSoTimeout(timeout);
    }

    @Override
    public SSLSession getSession() {
        throw new UnsupportedOperationException("compile-only stand-in: no TLS engine");
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslParameters.getEnabledCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return sslParameters.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        sslParameters.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return sslParameters.getEnabledProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return sslParameters.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        sslParameters.setEnabledProtocols(protocols);
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    }

    @Override
    public void setUseClientMode(boolean mode) {
        useClientMode = mode;
    }

    @Override
    public boolean getUseClientMode() {
        return useClientMode;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        needClientAuth = need;
    }

    @Override
    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        wantClientAuth = want;
    }

    @Override
    public boolean getWantClientAuth() {
        return wantClientAuth;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }
}
