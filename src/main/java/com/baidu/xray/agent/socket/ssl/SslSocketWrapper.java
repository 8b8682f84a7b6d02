package com.baidu.xray.agent.socket.ssl;

import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.socket.TransactionState;
import com.baidu.xray.agent.socket.TransactionStateListener;
import com.baidu.xray.agent.socket.SocketHook;
import com.baidu.xray.agent.socket.hook.ConnectionRecord;
import com.baidu.xray.agent.socket.stream.HttpRequestOutputStream;
import com.baidu.xray.agent.socket.stream.HttpResponseInputStream;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImplWrapper;
import org.apache.harmony.xnet.provider.jsse.SSLParametersImpl;

public class SslSocketWrapper extends OpenSSLSocketImplWrapper implements TransactionStateListener {
    private final Queue<TransactionState> pendingStats = new LinkedList<TransactionState>();

    // this is url host
    private String host = null;

    // this is socket ssl hand shake cost time
    private int sslTimeMillis = 0;

    // this is monitor InputStream
    private HttpResponseInputStream monitoredInput;

    // this is monitor OutputStream
    private HttpRequestOutputStream monitoredOutput;

    // this is current Thread id
    private long handshakeThreadId;

    /**
     * protect ssl construction method
     *
     * @param socket     RealSocket
     * @param host       URL host
     * @param port       port number
     * @param autoClose  whether close auto
     * @param parameters Ssl parameters
     */
    protected SslSocketWrapper(Socket socket, String host, int port,
                               boolean autoClose, SSLParametersImpl parameters) {
        // Arguments pass straight to the platform wrapper; host stays null here and is filled in
        // by startHandshake.
        super(socket, host, port, autoClose, parameters);
    }

    /**
     * queues a finished socket state
     *
     * @param transactionState Socket state info
     */
    @Override
    public void onStateReady(TransactionState transactionState) {
        // Stream callbacks and getPreviousState may run on different threads, so all queue access
        // locks on the queue itself.
        synchronized (pendingStats) {
            pendingStats.add(transactionState);
        }
    }

    /**
     * close current socket, logging any failure
     */
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } catch (IOException e) {
            // Failures are logged, then rethrown unchanged so callers still see them.
            Logger.error(
                    "XrayOpenSSLSocketImplWrapperOld close IOException!!!", e);
            throw e;
        } catch (Exception e) {
            Logger.error(
                    "XrayOpenSSLSocketImplWrapperOld close error!",
                    e);
            throw e;
        }
    }

    /**
     * create and update current socket connection state
     *
     * @return TransactionState
     */
    @Override
    public TransactionState getCurrentState() {
        TransactionState state = new TransactionState();
        Logger.debug("create connection stats");

        ConnectionRecord connectionRecord = null;
        if (null != host && host.length() > 0) {
            state.setHost(host);
            // Key is host text followed by the handshake thread id, e.g. "example.com" and 12 give
            // "example.com12"; without a host no TCP time or IP is attached.
            connectionRecord = ConnectionRecord.connectionRecords.get(host + handshakeThreadId);
        }
        if (null != connectionRecord) {
            state.setTcpTime(connectionRecord.getTcpTime());
            state.setIp(connectionRecord.getIp());
        }
        int port = getPort();
        state.setPort(port);
        // An SSL socket is https on any port.
        state.setScheme("https://");

        state.setSslTime(sslTimeMillis);

        return state;
    }

    /**
     * get previous socket state
     *
     * @return TransactionState
     */
    @Override
    public TransactionState getPreviousState() {
        synchronized (pendingStats) {
            // Returns null when no finished state is queued; each state is handed out once.
            return pendingStats.poll();
        }
    }

    /**
     * the id of the thread that started the handshake
     *
     * @return Thread id
     */
    @Override
    public long getThreadId() {
        return handshakeThreadId;
    }

    /**
     * create monitor InputStream
     */
    @Override
    public InputStream getInputStream() throws IOException {
        InputStream rawInputStream = super.getInputStream();
        if (null == rawInputStream) {
            return null;
        } else {
            Logger.debug("XrayOpenSSLSocketImplWrapperOld->new InputStream here");
            // Every call wraps again and replaces the stored stream; a null platform stream is
            // passed through unwrapped.
            monitoredInput = new HttpResponseInputStream(this, rawInputStream);
            return monitoredInput;
        }
    }

    /**
     * create monitor OutputStream
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream rawOutputStream = super.getOutputStream();
        if (null == rawOutputStream) {
            return null;
        } else {
            Logger.debug("XrayOpenSSLSocketImplWrapperOld->new OutputStream here");
            monitoredOutput = new HttpRequestOutputStream(this, rawOutputStream);
            return monitoredOutput;
        }
    }

    /**
     * log ssl hand shake completed time
     */
    @Override
    public void handshakeCompleted() {
        super.handshakeCompleted();
        Logger.debug("XrayOpenSSLSocketImplWrapper 结束握手的时间是："
                + System.currentTimeMillis());
    }

    /**
     * start ssl handshake
     * if fail ,will record current host
     */
    @Override
    public synchronized void startHandshake() throws IOException {
        try {
            // The thread id is returned by getThreadId and is part of the ConnectionRecord key, so
            // it must be set before the handshake can fail or succeed.
            handshakeThreadId = Thread.currentThread().getId();
            long start = System.currentTimeMillis();
            super.startHandshake();
            long end = System.currentTimeMillis();
            int timeMillis = (int) (end - start);
            // Added, not assigned, so a repeated handshake on the same socket reports the total
            // time; the long-to-int cast assumes one handshake lasts well under 2^31 ms.
            sslTimeMillis += timeMillis;
            Logger.debug("XrayOpenSSLSocketImplWrapper ssl time："
                    + sslTimeMillis + "; increase:" + timeMillis);

            if (null == host) {
                // Removing the entry consumes the URL host recorded for this thread, so a second
                // handshake on the same thread no longer finds it; host is only taken once, while
                // still null.
                host = SocketHook.threadNames.remove(Thread.currentThread().getId());
            }

            if (null == host) {
                // Fallback when no URL host was recorded: the peer address's host name, which may
                // need a reverse lookup.
                InetAddress inetAddress = getInetAddress();
                if (null != inetAddress) {
                    host = inetAddress.getHostName();
                }
            }
        } catch (IOException e) {
            // Failure path resolves the host the same way as success but keeps it local, so a
            // failed handshake leaves host unchanged.
            String hostName = SocketHook.threadNames.remove(Thread.currentThread().getId());
            if (null == hostName) {
                InetAddress inetAddress = getInetAddress();
                if (null != inetAddress) {
                    hostName = inetAddress.getHostName();
                }
            }

            // Port 443 is reported regardless of the real port.
            ApmDataCache.recordFailure(hostName, 443, "SSL startHandshake error", e);
            throw e;
        } catch (Exception e) {
            // Non-IO exceptions are printed and rethrown unrecorded.
            ThrowableExtension.printStackTrace(e);
            throw e;
        }
    }
}
