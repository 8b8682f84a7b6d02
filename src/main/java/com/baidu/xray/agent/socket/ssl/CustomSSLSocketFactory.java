/*
 * Puts a wrapper over the default SSL socket factory of HttpsURLConnection so that, below API 24
 * and with the platform Conscrypt factory as delegate, HTTPS sockets come from the stats socket
 * classes, each built with a fresh clone of the delegate's SSLParametersImpl. Every createSocket
 * overload checks this condition on each call, tries the stats path, lets an IOException through,
 * and for any other failure logs it and returns the delegate's own socket. enableSSLMonitor must
 * run before the connections to be monitored are opened.
 */
package com.baidu.xray.agent.socket.ssl;

import android.os.Build;

import com.android.org.conscrypt.SSLParametersImpl;
import com.baidu.xray.agent.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory for API 19 and up: builds Conscrypt stats sockets (ConscryptStatsSocket,
 * ConscryptWrapperStatsSocket) over the platform factory's parameters. From API 24 the platform
 * socket's setSoTimeout is final, so ConscryptStatsSocket cannot load; there, for a delegate that
 * is not the platform Conscrypt, or when a stats socket cannot be built, the delegate's socket is
 * returned.
 */
public class CustomSSLSocketFactory extends BaseSSLSocketFactory {
    /**
     * Matched as a prefix of the delegate's class name, so any factory from this package counts as
     * the platform one.
     */
    private static final String PLATFORM_PACKAGE = "com.android.org.conscrypt.";

    public CustomSSLSocketFactory(SSLSocketFactory delegate) {
        super(delegate);
    }

    /**
     * Installs this factory over the current default of HttpsURLConnection; true on success.
     */
    public static boolean enableSSLMonitor() {
        // Throwable is caught so that failures in platform classes, errors included, are only
        // logged and reported as false.
        try {
            SSLSocketFactory current = HttpsURLConnection.getDefaultSSLSocketFactory();
            // An existing wrapper is left as it is, so a second call adds no second layer and
            // still returns true.
            if (!(current instanceof BaseSSLSocketFactory)) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new CustomSSLSocketFactory(current));
            }
            return true;
        } catch (Throwable t) {
            Logger.error("CustomSSLSocketFactory enableSSLMonitor failed", t);
            return false;
        }
    }

    private boolean buildsStatsSockets() {
        // N is API 24. Both parts must hold: API 23 with a Conscrypt delegate builds stats
        // sockets, while API 24 or a delegate from another package always gets the delegate's
        // socket.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N && isPlatformDelegate(PLATFORM_PACKAGE);
    }

    private Object parameters() throws Exception {
        // A new clone is made for each socket, so stats sockets never share one parameter object;
        // a failing lookup or clone reaches the callers' Throwable branch.
        return cloneParameters(SSLParametersImpl.class);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        if (buildsStatsSockets()) {
            try {
                // Layers TLS over a socket the caller already holds, keeping its host, port and
                // autoClose.
                return StatsSockets.layered(parameters(), socket, host, port, autoClose);
            } catch (IOException e) {
                // Connection errors are rethrown unchanged, so a host that is down fails once and
                // is not tried again through the delegate.
                throw e;
            } catch (Throwable t) {
                // Any other failure, such as a class that cannot load, falls through to the
                // delegate below.
                Logger.error("ConscryptWrapperStatsSocket failed, using the platform socket", t);
            }
        }
        // Also reached directly when buildsStatsSockets is false.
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
                Logger.error("ConscryptStatsSocket failed, using the platform socket", t);
            }
        }
        // The same fallback holds for each overload that opens its own connection.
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
                Logger.error("ConscryptStatsSocket failed, using the platform socket", t);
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
                Logger.error("ConscryptStatsSocket failed, using the platform socket", t);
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
                Logger.error("ConscryptStatsSocket failed, using the platform socket", t);
            }
        }
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * The stats socket classes are named only here, so they load only when a socket is built (a
     * verifier may load the classes a method names, and ConscryptStatsSocket cannot load everywhere).
     */
    private static final class StatsSockets {
        static Socket layered(Object parameters, Socket socket, String host, int port, boolean autoClose) {
            // The cast sits here because parameters() returns Object, which keeps
            // SSLParametersImpl out of the factory methods' signatures.
            return new ConscryptWrapperStatsSocket(socket, host, port, autoClose, (SSLParametersImpl) parameters);
        }

        static Socket connected(Object parameters, String host, int port) {
            return new ConscryptStatsSocket(host, port, (SSLParametersImpl) parameters);
        }

        static Socket connected(Object parameters, String host, int port, InetAddress localHost, int localPort) {
            return new ConscryptStatsSocket(host, port, localHost, localPort, (SSLParametersImpl) parameters);
        }

        static Socket connected(Object parameters, InetAddress address, int port) {
            return new ConscryptStatsSocket(address, port, (SSLParametersImpl) parameters);
        }

        static Socket connected(Object parameters, InetAddress address, int port, InetAddress localAddress,
                                int localPort) {
            return new ConscryptStatsSocket(address, port, localAddress, localPort, (SSLParametersImpl) parameters);
        }
    }
}
