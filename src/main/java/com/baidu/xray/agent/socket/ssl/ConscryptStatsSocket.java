/*
 * Instruments a TLS connection made through the platform's Conscrypt socket by subclassing it.
 * startHandshake times the handshake and settles the host name, and the stream getters wrap the
 * raw streams in HTTP request and response wrappers that get this socket as their listener.
 * getCurrentState builds a TransactionState from the host, port and handshake time, and adds the
 * TCP time and IP when a ConnectionRecord is found under host plus thread id. States passed to
 * onStateReady are queued, and getPreviousState hands them back oldest first, both under the
 * queue's lock. Host and SSL time in that state are only filled after a successful startHandshake.
 */
package com.baidu.xray.agent.socket.ssl;

import com.android.org.conscrypt.OpenSSLSocketImpl;
import com.android.org.conscrypt.SSLParametersImpl;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.socket.SocketHook;
import com.baidu.xray.agent.socket.TransactionState;
import com.baidu.xray.agent.socket.TransactionStateListener;
import com.baidu.xray.agent.socket.stream.HttpRequestOutputStream;
import com.baidu.xray.agent.socket.stream.HttpResponseInputStream;
import com.baidu.xray.agent.socket.hook.ConnectionRecord;
import com.baidu.xray.agent.util.Logger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.Queue;

public class ConscryptStatsSocket extends OpenSSLSocketImpl implements TransactionStateListener {

    private HttpResponseInputStream inputStreamWrapper;

    private HttpRequestOutputStream outputStreamWrapper;

    /**
     * Id of the thread that last entered startHandshake; it is set before the handshake runs, so
     * it holds even when the handshake fails.
     */
    private long threadId;

    /**
     * Wall-clock length of the latest successful handshake in milliseconds, cast to int; a later
     * handshake replaces it rather than adding to it, and it stays 0 until one succeeds.
     */
    private int handshakeMillis;

    /**
     * Set on the first successful handshake and never reset; if no source yields a name, it stays
     * null and getCurrentState sets no host and skips the record lookup.
     */
    private String hostName = null;

    /**
     * Written by onStateReady and drained by getPreviousState, possibly from different threads;
     * LinkedList has no locking of its own, so every access synchronizes on the queue itself.
     */
    private final Queue<TransactionState> statsQueue = new LinkedList<TransactionState>();

    protected ConscryptStatsSocket(SSLParametersImpl sslp) {
        super(sslp);
    }

    public ConscryptStatsSocket(String host, int port, SSLParametersImpl sslp) {
        super(host, port, sslp);
    }

    public ConscryptStatsSocket(String host, int port, InetAddress localAddress, int localPort, SSLParametersImpl sslp) {
        super(host, port, localAddress, localPort, sslp);
    }

    public ConscryptStatsSocket(InetAddress address, int port, SSLParametersImpl sslp) {
        super(address, port, sslp);
    }

    public ConscryptStatsSocket(InetAddress address, int port, InetAddress localAddress, int localPort,
                                SSLParametersImpl sslp) {
        super(address, port, localAddress, localPort, sslp);
    }

    @Override
    public void onStateReady(TransactionState txState) {
        synchronized (statsQueue) {
            statsQueue.add(txState);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    @Override
    public TransactionState getCurrentState() {
        TransactionState txState = new TransactionState();
        ConnectionRecord record = null;
        if (hostName != null && hostName.length() > 0) {
            txState.setHost(hostName);
            // records are keyed by host name plus the handshaking thread's id
            record = ConnectionRecord.connectionRecords.get(hostName + threadId);
        }

        if (record != null) {
            txState.setTcpTime(record.getTcpTime());
            txState.setIp(record.getIp());
        }
        int port = this.getPort();
        txState.setPort(port);
        // An SSL socket is https on any port.
        txState.setScheme("https://");
        txState.setSslTime(handshakeMillis);
        return txState;
    }

    @Override
    public TransactionState getPreviousState() {
        synchronized (statsQueue) {
            // poll returns null on an empty queue, so callers get null when no state is pending.
            return statsQueue.poll();
        }
    }

    @Override
    public long getThreadId() {
        return threadId;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream inputStream = super.getInputStream();
        // A null stream from the superclass is passed back unwrapped; otherwise each call makes a
        // new wrapper and the field keeps only the latest one.
        if (inputStream == null) {
            return null;
        } else {
            Logger.debug("XrayOpenSSLSocketImpl->new InputStream");
            inputStreamWrapper = new HttpResponseInputStream(this, inputStream);
            return inputStreamWrapper;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream outputStream = super.getOutputStream();
        if (outputStream == null) {
            return null;
        } else {
            Logger.debug("get OutputStream in open SSL socket impl");
            Logger.debug("XrayOpenSSLSocketImpl->new OutputStream");
            outputStreamWrapper = new HttpRequestOutputStream(this, outputStream);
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
        Logger.debug("XrayOpenSSLSocketImpl 结束握手的时间是：" + System.currentTimeMillis());
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        super.setSoTimeout(timeout);
    }

    @Override
    public synchronized void startHandshake() throws IOException {
        try {
            // The thread id is kept for building the ConnectionRecord key and is also what
            // getThreadId returns.
            threadId = Thread.currentThread().getId();
            long startTime = System.currentTimeMillis();
            // The timing covers the full blocking call; for example, a start at 1000 ms and a
            // return at 1250 ms store 250.
            super.startHandshake();
            handshakeMillis = (int) (System.currentTimeMillis() - startTime);
            Logger.debug("XrayOpenSSLSocketImpl ssl time：" + handshakeMillis);
            //从hook中获取掉当前线程的域名
            if (hostName == null) {
                // The entry is removed, not just read, so the name is used up by this socket; when
                // hostName is already set, a later handshake leaves the map untouched.
                hostName = SocketHook.threadNames.remove(Thread.currentThread().getId());
            }
            // Fallback when no name was registered for this thread: the connected address's host
            // name, which InetAddress may resolve by reverse lookup.
            if (hostName == null) {
                InetAddress addr = getInetAddress();
                if (addr != null) {
                    hostName = addr.getHostName();
                }
            }
        } catch (IOException e) {
            // On failure the thread's entry is always removed, so a name registered for this
            // attempt is not picked up by the next connection on the same thread.
            String sHostName = SocketHook.threadNames.remove(Thread.currentThread().getId());
            if (sHostName == null) {
                InetAddress addr = getInetAddress();
                if (addr != null) {
                    sHostName = addr.getHostName();
                }
            }
            ApmDataCache.recordFailure(sHostName, 443, "SSL startHandshake error", e);
            // The IOException is rethrown after being recorded; any other Exception is printed
            // and rethrown unrecorded.
            throw e;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            throw e;
        }
    }

}
