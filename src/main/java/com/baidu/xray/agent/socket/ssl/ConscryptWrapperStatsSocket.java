/*
 * Applies the same instrumentation to Conscrypt's wrapper socket, which runs TLS over an existing
 * Socket handed to the constructor. Handshakes are timed, the host name is settled, and the
 * streams are wrapped in HTTP wrappers that report to this socket. getCurrentState builds a
 * TransactionState from host, port, handshake time and any ConnectionRecord found under host plus
 * thread id. onStateReady and getPreviousState form a locked oldest-first queue. Unlike the plain
 * Conscrypt socket, handshake time adds up over every successful startHandshake, and close logs
 * any failure before rethrowing it.
 */
package com.baidu.xray.agent.socket.ssl;

import com.android.org.conscrypt.OpenSSLSocketImplWrapper;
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
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

public class ConscryptWrapperStatsSocket extends OpenSSLSocketImplWrapper implements TransactionStateListener {

    private HttpResponseInputStream inputStreamWrapper;

    private HttpRequestOutputStream outputStreamWrapper;

    /**
     * Id of the thread that last called startHandshake; it is part of the ConnectionRecord key and
     * is what getThreadId returns.
     */
    private long threadId;

    /**
     * Shared by onStateReady and getPreviousState; every access locks on the queue because
     * LinkedList has no locking of its own.
     */
    private final Queue<TransactionState> statsQueue = new LinkedList<TransactionState>();

    /**
     * Sum of all successful handshake durations in ms; for example, handshakes of 120 ms and then
     * 80 ms give 200. It is 0 before any succeeds.
     */
    private int totalHandshakeMillis = 0;

    /**
     * Resolved once on the first successful handshake; while it is null or empty, getCurrentState
     * sets no host and does no record lookup.
     */
    private String hostName = null;

    protected ConscryptWrapperStatsSocket(Socket socket, String host, int port, boolean autoClose,
                                          SSLParametersImpl sslp) {
        super(socket, host, port, autoClose, sslp);
    }

    @Override
    public void onStateReady(TransactionState txState) {
        synchronized (statsQueue) {
            statsQueue.add(txState);
        }
    }

    @Override
    public void close() throws IOException {
        // Both catch branches only log and rethrow the same exception, so callers see the same
        // failure they would without the logging.
        try {
            super.close();
        } catch (IOException e) {
            Logger.error("OpenSSLSocketImplWrapper close IOException!!!", e);
            throw e;
        } catch (Exception e) {
            Logger.error("OpenSSLSocketImplWrapper close error!", e);
            throw e;
        }
    }

    @Override
    public TransactionState getCurrentState() {
        TransactionState txstate = new TransactionState();
        Logger.debug("create connection stats");
        ConnectionRecord record = null;
        if (hostName != null && hostName.length() > 0) {
            txstate.setHost(hostName);
            // records are keyed by host name plus the handshaking thread's id
            record = ConnectionRecord.connectionRecords.get(hostName + threadId);
        }

        if (record != null) {
            txstate.setTcpTime(record.getTcpTime());
            txstate.setIp(record.getIp());
        }
        int port = this.getPort();
        txstate.setPort(port);
        // An SSL socket is https on any port.
        txstate.setScheme("https://");
        txstate.setSslTime(totalHandshakeMillis);
        return txstate;
    }

    @Override
    public TransactionState getPreviousState() {
        synchronized (statsQueue) {
            // Returns null when nothing is queued.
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
        if (inputStream == null) {
            return null;
        } else {
            Logger.debug("XrayOpenSSLSocketImplWrapper->new InputStream here");
            // Each call replaces the stored wrapper; a null stream from the superclass is returned
            // as null without wrapping.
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
            Logger.debug("XrayOpenSSLSocketImplWrapper->new OutputStream here");
            outputStreamWrapper = new HttpRequestOutputStream(this, outputStream);
            return outputStreamWrapper;
        }
    }

    @Override
    public void handshakeCompleted() {
        super.handshakeCompleted();
        Logger.debug("XrayOpenSSLSocketImplWrapper 结束握手的时间是：" + System.currentTimeMillis());
    }

    @Override
    public synchronized void startHandshake() throws IOException {
        try {
            threadId = Thread.currentThread().getId();
            long startTime = System.currentTimeMillis();
            super.startHandshake();
            // The long difference is cast to int before it is added to the running total.
            int sslTimeIncrease = (int) (System.currentTimeMillis() - startTime);
            totalHandshakeMillis += sslTimeIncrease;
            Logger.debug("XrayOpenSSLSocketImplWrapper ssl time：" + totalHandshakeMillis + "; increase:"
                    + sslTimeIncrease);
            //从hook中获取掉当前线程的域名
            if (hostName == null) {
                // Removing the entry uses up the thread's registered name; it is only done while
                // hostName is still null, so later handshakes leave the map alone.
                hostName = SocketHook.threadNames.remove(Thread.currentThread().getId());
            }
            if (hostName == null) {
                InetAddress addr = getInetAddress();
                if (addr != null) {
                    hostName = addr.getHostName();
                }
            }
        } catch (IOException e) {
            // Failure path: the thread's entry is always removed, and the name falls back to the
            // connected address's host name before the failure is recorded.
            String sHostName = SocketHook.threadNames.remove(Thread.currentThread().getId());
            if (sHostName == null) {
                InetAddress addr = getInetAddress();
                if (addr != null) {
                    sHostName = addr.getHostName();
                }
            }
            ApmDataCache.recordFailure(sHostName, 443, "SSL startHandshake error", e);
            throw e;
        } catch (Exception e) {
            // Any non-IO exception is printed and rethrown unrecorded.
            ThrowableExtension.printStackTrace(e);
            throw e;
        }
    }
}
