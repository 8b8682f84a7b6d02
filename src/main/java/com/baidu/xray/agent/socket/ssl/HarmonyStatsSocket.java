/*
 * Instruments a TLS socket from the older Harmony provider: startHandshake times the handshake,
 * and the stream getters wrap the raw streams in HTTP request and response wrappers with this
 * socket as listener. Its listener side is empty: onStateReady drops each state, and
 * getCurrentState and getPreviousState always return null, so the wrappers get no state from it. A
 * successful handshake only clears the thread's registered name. A failed one records the failure
 * under that name, or under getHostname when none was registered, then rethrows.
 */
package com.baidu.xray.agent.socket.ssl;

import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.socket.SocketHook;
import com.baidu.xray.agent.socket.TransactionState;
import com.baidu.xray.agent.socket.TransactionStateListener;
import com.baidu.xray.agent.socket.stream.HttpRequestOutputStream;
import com.baidu.xray.agent.socket.stream.HttpResponseInputStream;
import com.baidu.xray.agent.util.Logger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImpl;
import org.apache.harmony.xnet.provider.jsse.SSLParametersImpl;

public class HarmonyStatsSocket extends OpenSSLSocketImpl implements TransactionStateListener {

    private HttpResponseInputStream inputStreamWrapper;

    private HttpRequestOutputStream outputStreamWrapper;

    private long threadId;

    private int handshakeMillis;

    public HarmonyStatsSocket(String address, int port, InetAddress clientAddress, int clientPort,
                              SSLParametersImpl sslParameters) {
        super(address, port, clientAddress, clientPort, sslParameters);
    }

    public HarmonyStatsSocket(String host, int port, SSLParametersImpl sslParametersImpl) {
        super(host, port, sslParametersImpl);
    }

    public HarmonyStatsSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort,
                              SSLParametersImpl sslParameters) {
        super(address, port, clientAddress, clientPort, sslParameters);
    }

    public HarmonyStatsSocket(InetAddress address, int port, SSLParametersImpl sslParametersImpl) {
        super(address, port, sslParametersImpl);
    }

    protected HarmonyStatsSocket(SSLParametersImpl sslParameters) {
        super(sslParameters);
    }

    /**
     * Drops the given state; nothing is stored.
     */
    @Override
    public void onStateReady(TransactionState txState) {
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    @Override
    public TransactionState getCurrentState() {
        // Always null, whether or not a handshake has run.
        return null;
    }

    @Override
    public TransactionState getPreviousState() {
        return null;
    }

    @Override
    public long getThreadId() {
        return threadId;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream inputStream = super.getInputStream();
        // A null stream from the superclass is returned unwrapped; otherwise a new wrapper
        // replaces the stored one on each call.
        if (inputStream == null) {
            return null;
        } else {
            Logger.debug("get InputStream in open SSL socket impl Old");
            Logger.debug("XrayOpenSSLSocketImplOld->new InputStream");
            inputStreamWrapper = new HttpResponseInputStream(
                    this, inputStream);
            return inputStreamWrapper;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream outputStream = super.getOutputStream();
        if (outputStream == null) {
            return null;
        } else {
            Logger.debug("XrayOpenSSLSocketImplOld->new OutputStream");
            outputStreamWrapper = new HttpRequestOutputStream(
                    this, outputStream);
            return outputStreamWrapper;
        }
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return super.getSoTimeout();
    }

    @Override
    public void handshakeCompleted() {
        super.handshakeCompleted();
        Logger.debug("XrayOpenSSLSocketImplOld 结束握手的时间是：" + System.currentTimeMillis());
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        super.setSoTimeout(timeout);
    }

    @Override
    public synchronized void startHandshake() throws IOException {
        try {
            // Stored before the handshake so getThreadId reports this thread even when the
            // handshake throws.
            threadId = Thread.currentThread().getId();
            long startTime = System.currentTimeMillis();
            super.startHandshake();
            // Elapsed wall-clock milliseconds of this handshake, cast to int and replacing any
            // earlier value.
            handshakeMillis = (int) (System.currentTimeMillis() - startTime);
            Logger.debug("XrayOpenSSLSocketImplOld ssl time：" + handshakeMillis);
            // The name registered for this thread is removed and thrown away, so a later
            // connection on the same thread cannot pick it up; unlike the Conscrypt sockets, it is
            // not kept as a host name.
            SocketHook.threadNames.remove(Thread.currentThread().getId());
        } catch (IOException e) {
            String hostName = SocketHook.threadNames.remove(Thread.currentThread().getId());
            // Uses the thread's registered name when there is one, and otherwise the host string
            // the socket itself reports through getHostname.
            ApmDataCache.recordFailure(hostName == null ? getHostname() : hostName, 443, "SSL startHandshake error", e);
            throw e;
        } catch (Exception e) {
            // Non-IO exceptions are printed and rethrown unrecorded.
            ThrowableExtension.printStackTrace(e);
            throw e;
        }
    }

}
