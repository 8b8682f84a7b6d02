/*
 * Wraps an SSLSocketFactory. Each createSocket overload first asks buildsStatsSockets whether the
 * delegate is the platform Harmony factory. If so, it builds a stats socket from parameters
 * obtained through the base class's cloneParameters. If the delegate is not that factory, or
 * building fails with anything but an IOException, the delegate makes the socket. enableSSLMonitor
 * installs the wrapper as HttpsURLConnection's default. The nested StatsSockets holder is the only
 * code that touches the stats socket constructors.
 */
package com.baidu.xray.agent.socket.ssl;

import com.baidu.xray.agent.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.harmony.xnet.provider.jsse.SSLParametersImpl;

/**
 * SSL socket factory for API 14 to 18: builds Harmony stats sockets (HarmonyStatsSocket,
 * SslSocketWrapper) over the platform factory's parameters. For a delegate that is not the
 * platform Harmony factory, or when a stats socket cannot be built, the delegate's socket is
 * returned.
 */
public class CustomSSLSocketFactoryOld extends BaseSSLSocketFactory {
    /**
     * Package prefix handed to isPlatformDelegate to recognise the platform Harmony factory as the
     * delegate.
     */
    private static final String PLATFORM_PACKAGE = "org.apache.harmony.xnet.provider.jsse.";

    public CustomSSLSocketFactoryOld(SSLSocketFactory delegate) {
        super(delegate);
    }

    /**
     * Installs this factory over the current default of HttpsURLConnection; true on success.
     */
    public static boolean enableSSLMonitor() {
        try {
            SSLSocketFactory current = HttpsURLConnection.getDefaultSSLSocketFactory();
            // The instanceof check stops a repeated call from wrapping a factory that is already
            // installed, so the default is wrapped at most once. A default that is any other
            // BaseSSLSocketFactory subclass is left in place.
            if (!(current instanceof BaseSSLSocketFactory)) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new CustomSSLSocketFactoryOld(current));
            }
            // Also true when nothing was installed because a BaseSSLSocketFactory was already the
            // default.
            return true;
        } catch (Throwable t) {
            Logger.error("CustomSSLSocketFactoryOld enableSSLMonitor failed", t);
            return false;
        }
    }

    /**
     * Evaluated on every createSocket call, not cached in a field.
     */
    private boolean buildsStatsSockets() {
        return isPlatformDelegate(PLATFORM_PACKAGE);
    }

    /**
     * Typed as Object and cast back to SSLParametersImpl only inside StatsSockets.
     */
    private Object parameters() throws Exception {
        return cloneParameters(SSLParametersImpl.class);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        if (buildsStatsSockets()) {
            try {
                // Layers TLS over the already connected socket, passing autoClose through so the
                // wrapper decides whether closing it also closes socket.
                return StatsSockets.layered(parameters(), socket, host, port, autoClose);
            } catch (IOException e) {
                throw e;
            } catch (Throwable t) {
                Logger.error("SslSocketWrapper failed, using the platform socket", t);
            }
        }
        // Reached when the delegate is not the platform factory, or when building failed without
        // an IOException.
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        if (buildsStatsSockets()) {
            try {
                return StatsSockets.connected(parameters(), host, port);
            } catch (IOException e) {
                throw e;
            } catch (Throwable t) {
                Logger.error("HarmonyStatsSocket failed, using the platform socket", t);
            }
        }
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        if (buildsStatsSockets()) {
            try {
                return StatsSockets.connected(parameters(), host, port, localHost, localPort);
            } catch (IOException e) {
                throw e;
            } catch (Throwable t) {
                Logger.error("HarmonyStatsSocket failed, using the platform socket", t);
            }
        }
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        if (buildsStatsSockets()) {
            try {
                return StatsSockets.connected(parameters(), host, port);
            } catch (IOException e) {
                throw e;
            } catch (Throwable t) {
                Logger.error("HarmonyStatsSocket failed, using the platform socket", t);
            }
        }
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        if (buildsStatsSockets()) {
            try {
                return StatsSockets.connected(parameters(), address, port, localAddress, localPort);
            } catch (IOException e) {
                throw e;
            } catch (Throwable t) {
                Logger.error("HarmonyStatsSocket failed, using the platform socket", t);
            }
        }
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * The stats socket classes are named only here, so they load only when a socket is built (a
     * verifier may load the classes a method names, and HarmonyStatsSocket cannot load everywhere).
     */
    private static final class StatsSockets {
        /**
         * Each method only casts parameters and calls the matching constructor. A
         * ClassCastException here falls into the caller's Throwable branch and so into the
         * delegate fallback.
         */
        static Socket layered(Object parameters, Socket socket, String host, int port, boolean autoClose) {
            return new SslSocketWrapper(socket, host, port, autoClose, (SSLParametersImpl) parameters);
        }

        static Socket connected(Object parameters, String host, int port) {
            return new HarmonyStatsSocket(host, port, (SSLParametersImpl) parameters);
        }

        static Socket connected(Object parameters, String host, int port, InetAddress localHost, int localPort) {
            return new HarmonyStatsSocket(host, port, localHost, localPort, (SSLParametersImpl) parameters);
        }

        static Socket connected(Object parameters, InetAddress address, int port) {
            return new HarmonyStatsSocket(address, port, (SSLParametersImpl) parameters);
        }

        static Socket connected(Object parameters, InetAddress address, int port, InetAddress localAddress,
                                int localPort) {
            return new HarmonyStatsSocket(address, port, localAddress, localPort, (SSLParametersImpl) parameters);
        }
    }
}
