/*
 * A PlainSocketImpl subclass that times each TCP connect. It records connect failures through
 * ApmDataCache. After a successful connect to port 443 it stores a ConnectionRecord keyed by host
 * plus thread id, and maps the thread id to the host in SocketHook.threadNames. getInputStream and
 * getOutputStream wrap the raw streams and hand this socket to the wrappers as their
 * TransactionStateListener. Through that interface, getCurrentState builds a TransactionState from
 * this socket's IP, port and connect time, onStateReady queues a state, and getPreviousState
 * removes states in first-in, first-out order.
 */
package com.baidu.xray.agent.socket.hook;

import android.text.TextUtils;

import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.socket.SocketHook;
import com.baidu.xray.agent.socket.TransactionState;
import com.baidu.xray.agent.socket.TransactionStateListener;
import com.baidu.xray.agent.socket.stream.HttpRequestOutputStream;
import com.baidu.xray.agent.socket.stream.HttpResponseInputStream;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PlainSocketImpl;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.Queue;

public final class TrackingSocket extends PlainSocketImpl implements TransactionStateListener {

    /**
     * LinkedList is not thread-safe, so both methods that touch the queue synchronize on the queue
     * object itself.
     */
    private final Queue<TransactionState> transactions;
    /**
     * Holds the most recently created wrapper for each direction; every call to getInputStream or
     * getOutputStream replaces it.
     */
    private HttpRequestOutputStream requestStream;
    private HttpResponseInputStream responseStream;

    /**
     * Assigned only after super.connect returns, so a failed connect leaves the value from an
     * earlier success, or 0 if there was none.
     */
    private int tcpTime;

    /**
     * Filled only by the InetAddress and SocketAddress connect overloads; it stays empty after
     * connect(String, int).
     */
    private String ip;
    private long threadId;

    public TrackingSocket() {
        transactions = new LinkedList<TransactionState>();
        ip = "";
    }

    @Override
    public final void onStateReady(TransactionState transactionState) {
        synchronized (transactions) {
            Logger.debug("创建transaction，add入队列...");
            transactions.add(transactionState);
        }
    }

    @Override
    public final void close() throws IOException {
        // Both catch branches log and then rethrow the same exception, so logging is the only
        // added effect of closing.
        try {
            super.close();
        } catch (IOException e) {
            Logger.logException("PlainSocketImpl close IOException!!!", e);
            throw e;
        } catch (Exception e) {
            Logger.logException("PlainSocketImpl close error!!!", e);
            throw e;
        }
    }

    @Override
    public final void connect(String host, int port) throws IOException {
        long startTime = System.currentTimeMillis();
        Logger.debug("connect1:" + startTime);
        try {
            // Recorded before connecting; getThreadId returns this thread id.
            threadId = Thread.currentThread().getId();
            super.connect(host, port);

            long endTime = System.currentTimeMillis();
            // The elapsed time is narrowed to int; for example, a start at 1000 and an end at 1120
            // gives 120.
            tcpTime = (int) (endTime - startTime);
            // Records are kept only for the HTTPS port, and only for a non-empty host, because the
            // host begins the map key.
            if (port == 443) {
                if (!TextUtils.isEmpty(host)) {
                    ConnectionRecord connectionRecord = new ConnectionRecord();
                    connectionRecord.setHostAddress(host);
                    connectionRecord.setPort(port);
                    connectionRecord.setTcpTime(tcpTime);
                    // A host of "example.com" on thread 12 gives the key "example.com12"; a later
                    // connect to the same host from the same thread overwrites that entry.
                    ConnectionRecord.connectionRecords.put(connectionRecord.getHostAddress() + Thread.currentThread().getId(), connectionRecord);
                    SocketHook.threadNames.put(Thread.currentThread().getId(), host);
                }
            }
        } catch (IOException e) {
            Logger.error("TCP连接失败");
            ApmDataCache.recordFailure(host, port, "tcp connect error", e);
            // The failure is recorded and then rethrown so the caller still sees the connect
            // failure; any other exception is printed and rethrown unrecorded.
            throw e;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            throw e;
        }
    }

    @Override
    public final void connect(InetAddress address, int port) throws IOException {
        long startTime = System.currentTimeMillis();
        Logger.debug("connect2:" + startTime);
        String host = "";
        String ipAddr = "";
        try {
            threadId = Thread.currentThread().getId();
            super.connect(address, port);

            long endTime = System.currentTimeMillis();
            tcpTime = (int) (endTime - startTime);
            // When address is null, host and ipAddr stay empty, and a port-443 record is still
            // stored under a key made of the thread id alone.
            if (address != null) {
                host = ApmDataCache.getHostAddr(address);
                ipAddr = ApmDataCache.getIpAddr(address);
                Logger.debug("PlainSocketImpl:host = " + host + "\n ip = " + ipAddr);
                this.ip = ipAddr;
            }
            // Unlike the String overload, this path has no empty-host check before storing the
            // record.
            if (port == 443) {
                ConnectionRecord connectionRecord = new ConnectionRecord();
                connectionRecord.setHostAddress(host);
                connectionRecord.setIp(ipAddr);
                connectionRecord.setPort(port);
                connectionRecord.setTcpTime(tcpTime);
                ConnectionRecord.connectionRecords.put(connectionRecord.getHostAddress() + Thread.currentThread().getId(), connectionRecord);
                SocketHook.threadNames.put(Thread.currentThread().getId(), host);
            }
        } catch (IOException e) {
            Logger.error("TCP连接失败");
            String failedHost;
            if (address != null) {
                // InetAddress.getHostName may do a reverse name lookup here, inside the failure
                // path.
                failedHost = address.getHostName();
            } else {
                failedHost = host;
            }
            ApmDataCache.recordFailure(failedHost, port, "tcp connect error", e);
            throw e;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            throw e;
        }
    }

    @Override
    public final void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        long startTime = System.currentTimeMillis();
        Logger.debug("connect3:" + startTime);
        String host = "";
        String ipAddr = "";
        try {
            threadId = Thread.currentThread().getId();
            super.connect(remoteAddr, timeout);

            long endTime = System.currentTimeMillis();
            tcpTime = (int) (endTime - startTime);
            // Any other SocketAddress type leaves host and ip empty.
            if (null != remoteAddr && remoteAddr instanceof InetSocketAddress) {
                InetSocketAddress inetSocketAddress = (InetSocketAddress) remoteAddr;
                host = ApmDataCache.getHostAddr(inetSocketAddress);
                ipAddr = ApmDataCache.getIpAddr(inetSocketAddress);
                Logger.debug("PlainSocketImpl:host = " + host + "\n ip = " + ipAddr);
                this.ip = ipAddr;
            }

            // This overload has no port parameter, so port here is the inherited SocketImpl field,
            // holding whatever the superclass connect left in it.
            if (port == 443) {
                ConnectionRecord connectionRecord = new ConnectionRecord();
                connectionRecord.setHostAddress(host);
                connectionRecord.setIp(ipAddr);
                connectionRecord.setPort(443);
                connectionRecord.setTcpTime(tcpTime);
                ConnectionRecord.connectionRecords.put(connectionRecord.getHostAddress() + Thread.currentThread().getId(), connectionRecord);
                SocketHook.threadNames.put(Thread.currentThread().getId(), host);
            }
        } catch (IOException e) {
            Logger.error("TCP连接失败");
            String failedHost;
            // The failure host is chosen in order: the address the impl already holds, then the
            // host name of the requested InetSocketAddress, then the empty host. The failure port
            // comes from the inherited field.
            InetAddress inetAddress = getInetAddress();
            if (inetAddress != null) {
                failedHost = inetAddress.getHostName();
            } else if (remoteAddr instanceof InetSocketAddress) {
                failedHost = ((InetSocketAddress) remoteAddr).getHostName();
            } else {
                failedHost = host;
            }

            int failedPort = getPort();
            ApmDataCache.recordFailure(failedHost, failedPort, "tcp connect error", e);
            throw e;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            throw e;
        }
    }

    @Override
    public final Object getOption(int optID) throws SocketException {
        return super.getOption(optID);
    }

    @Override
    public final void setOption(int optID, Object val) throws SocketException {
        super.setOption(optID, val);
    }

    @Override
    public final TransactionState getCurrentState() {
        TransactionState transactionState = new TransactionState();
        transactionState.setIp(ip == null ? "" : ip);
        transactionState.setPort(port);
        Logger.debug("OutputStream->createTransaction:ip = " + ip + ", port = " + port);
        if (port == 443) {
            transactionState.setScheme("https://");
        } else {
            transactionState.setScheme("http://");
        }
        transactionState.setTcpTime(tcpTime);
        return transactionState;
    }

    @Override
    public final TransactionState getPreviousState() {
        // poll returns null when no state is queued.
        synchronized (transactions) {
            Logger.debug("获取transaction，poll出队列...");
            return transactions.poll();
        }
    }

    @Override
    public final long getThreadId() {
        return threadId;
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        Logger.debug("XrayPlainSocketImpl->new InputStream here");
        try {
            // Every call creates a new wrapper around the superclass stream. If getting or
            // wrapping the stream throws any exception, including IOException, the error is logged
            // and the plain superclass stream is returned; that second call can still throw.
            InputStream inputStream = super.getInputStream();
            if (inputStream == null) {
                return null;
            } else {
                responseStream = new HttpResponseInputStream(this, inputStream);
                return responseStream;
            }
        } catch (Exception e) {
            Logger.logException("getInputStream error:", e);
           return super.getInputStream();
        }
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        Logger.debug("XrayPlainSocketImpl->new OutputStream here");
        try {
            // Mirrors getInputStream: each call makes a new request wrapper, and on any exception
            // the unwrapped superclass stream is returned.
            OutputStream outputStream = super.getOutputStream();
            if (outputStream == null) {
                return null;
            } else {
                requestStream = new HttpRequestOutputStream(this, outputStream);
                return requestStream;
            }
        } catch (Exception e) {
            Logger.logException("getOutputStream error:", e);
            return super.getOutputStream();
        }
    }

}
