/*
 * Compile-only stand-in for the public java.net.PlainSocketImpl of old Android libcore (the
 * superclass of TrackingSocket, API <= 23). JDK 17 has a package-private class of that name, so
 * this source is given to javac through --patch-module java.base=stubs/compile-only/java.base on
 * the main compile only; it is never compiled into the jar or onto the test classpath, and on a
 * JVM TrackingSocket cannot load (Api23SocketImplFactory.install() catches that). It carries the
 * members TrackingSocket calls and the abstract ones of SocketImpl; the socket work itself exists
 * only in the platform class.
 */
package java.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PlainSocketImpl extends SocketImpl {
    private final java.util.Map<Integer, Object> options = new java.util.HashMap<Integer, Object>();

    public PlainSocketImpl() {
    }

    @Override
    protected void create(boolean stream) throws IOException {
        throw new SocketException("compile-only stand-in");
    }

    @Override
    protected void connect(String host, int port) throws IOException {
        connect(new InetSocketAddress(host, port), 0);
    }

    @Override
    protected void connect(InetAddress address, int port) throws IOException {
        connect(new InetSocketAddress(address, port), 0);
    }

    @Override
    protected void connect(SocketAddress address, int timeout) throws IOException {
        throw new SocketException("compile-only stand-in: cannot connect to " + address);
    }

    @Override
    protected void bind(InetAddress host, int port) throws IOException {
        throw new SocketException("compile-only stand-in: cannot bind " + host + ":" + port);
    }

    @Override
    protected void listen(int backlog) throws IOException {
        throw new SocketException("compile-only stand-in");
    }

    @Override
    protected void accept(SocketImpl s) throws IOException {
        throw new SocketException("compile-only stand-in");
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        throw new SocketException("compile-only stand-in: not connected");
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        throw new SocketException("compile-only stand-in: not connected");
    }

    @Override
    protected int available() throws IOException {
        return 0;
    }

    @Override
    protected void close() throws IOException {
    }

    @Override
    protected void sendUrgentData(int data) throws IOException {
        throw new SocketException("compile-only stand-in: not connected");
    }

    /**
     * Options only go into a map and come back unchecked, unlike the platform class, which sets
     * them on the socket.
     */
    @Override
    public void setOption(int optID, Object value) throws SocketException {
        options.put(optID, value);
    }

    @Override
    public Object getOption(int optID) throws SocketException {
        return options.get(optID);
    }
}
