/*
 * Wraps a platform SocketImpl and forwards every socket operation to it through reflection, so
 * that TCP connects can be timed and the socket's streams replaced by HTTP-aware wrappers. The
 * static block resolves SocketImpl's protected fields and twenty methods once; each forwarding
 * method passes a fixed index into reflectMethods to invokeIo or invokeWrapped, and both go
 * through invokeDelegate. Around each reflective call, invokeDelegate copies address, fd,
 * localport and port into the delegate and copies them back afterwards, which keeps the two impls'
 * fields in step. Connects to port 443 also store a ConnectionRecord and a thread-to-host entry in
 * shared static maps. The stream wrappers are given this object, which builds current states from
 * the connect data and queues the states handed back to it.
 */
package com.baidu.xray.agent.socket.hook;

import android.text.TextUtils;

import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.socket.HookException;
import com.baidu.xray.agent.socket.ReflectUtil;
import com.baidu.xray.agent.socket.SocketHook;
import com.baidu.xray.agent.socket.SslWrapException;
import com.baidu.xray.agent.socket.TransactionState;
import com.baidu.xray.agent.socket.TransactionStateListener;
import com.baidu.xray.agent.socket.stream.HttpRequestOutputStream;
import com.baidu.xray.agent.socket.stream.HttpResponseInputStream;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.LinkedList;
import java.util.Queue;

/**
 * socket impl to trace http and https
 */
@SuppressWarnings({"unchecked"})
public class DelegatingSocketImpl extends SocketImpl implements
        TransactionStateListener {
    // Reflective handles on SocketImpl's protected address, fd, localport and port fields,
    // resolved once in the static block and used to copy state between this impl and the delegate.
    private static Field addressField;
    private static Field fdField;
    private static Field localportField;
    private static Field portField;

    // Platform impl that does the real work; set once in the constructor and never null.
    private SocketImpl delegate;
    // Cached wrappers, reused while they still wrap the same underlying stream, so repeated
    // getInputStream or getOutputStream calls return one wrapper.
    private HttpResponseInputStream inputWrapper;
    private HttpRequestOutputStream outputWrapper;
    // Milliseconds spent in the most recent connect call, cast to int; it is 0 until a connect
    // succeeds.
    private int connectTime;
    // Id of the thread that last called connect, reported through getThreadId; it is 0 before any
    // connect.
    private long threadId;
    /**
     * get ip address from TCP connect
     */
    private String ip = "";
    // Slots 0 to 19 are filled in the static block in a fixed order, and each forwarding method
    // passes its own hard-coded index, so the order here and the indexes below must change
    // together.
    private static Method[] reflectMethods = new Method[20];

    /**
     * Contains stats objects added with onStateReady() that have not been
     * consumed via getPreviousState().
     */
    private final Queue<TransactionState> statsQueue = new LinkedList<TransactionState>();
    // Set by the static block to record whether every field and method was resolved and, if not,
    // the cause.
    private static boolean staticInitOk = false;
    private static Throwable staticInitError = null;

    @Override
    public void onStateReady(final TransactionState state) {
        // A stats object is ready to be consumed by getPreviousState().
        synchronized (statsQueue) {
            // Both add here and poll in getPreviousState lock statsQueue, so the LinkedList is
            // never modified by two threads at once.
            statsQueue.add(state);
        }

    }

    /**
     * @param delegate impl that all calls are forwarded to
     */
    public DelegatingSocketImpl(SocketImpl delegate) {
        // Rejecting null here lets every later forwarding call use delegate without a check.
        if (delegate == null) {
            throw new NullPointerException("delegate was null");
        }
        this.delegate = delegate;
        // Copies the delegate's current address, fd and ports into this impl, so both start in the
        // same state.
        this.pullDelegateFields();
    }

    /**
     * accept
     *
     * @param s SocketImpl
     * @throws IOException exception
     */
    protected void accept(SocketImpl s) throws IOException {
        invokeIo(0, new Object[]{s});
    }

    /**
     * available
     *
     * @return available int
     * @throws IOException excception
     */
    protected int available() throws IOException {
        Integer result = (Integer) invokeIo(1, new Object[]{});
        // A null result means invokeDelegate swallowed a reflection error; throwing here avoids
        // the NullPointerException that unboxing null to int would raise.
        if (result == null) {
            throw new SslWrapException("Received dataSource null Integer");
        }
        return result;
    }

    /**
     * bind
     *
     * @param host host
     * @param port int
     * @throws IOException exception
     */
    protected void bind(InetAddress host, int port) throws IOException {
        invokeIo(2, new Object[]{host, Integer.valueOf(port)});
    }

    /**
     * close
     *
     * @throws IOException exception
     */
    protected void close() throws IOException {
        Logger.debug("XraySocketImpl -> close 关闭socket连接！");
        invokeIo(3, new Object[]{});
    }

    /**
     * connect
     *
     * @param address InetAddress
     * @param port    int
     * @throws IOException exception
     */
    protected void connect(InetAddress address, int port)
            throws IOException {
        String host = "";
        String ipAddr = "";
        try {
            // The thread id is stored for getThreadId().
            this.threadId = Thread.currentThread().getId();
            // Only the delegate call is timed; for example, a start of 1000 ms and an end of 1045
            // ms give a connectTime of 45.
            long startTime = System.currentTimeMillis();
            invokeIo(4, new Object[]{address, Integer.valueOf(port)});
            this.connectTime = (int) (System.currentTimeMillis() - startTime);
            Logger.debug("TCP建联时间2： " + this.connectTime);
            // With a null address, host and ipAddr stay empty and the ip field keeps its previous
            // value.
            if (address != null) {
                host = ApmDataCache.getHostAddr(address);
                ipAddr = ApmDataCache.getIpAddr(address);
                Logger.debug("SocketImpl:dataSource = " + host + "\n length = " + ipAddr);
                this.ip = ipAddr;
            }
            // Only port 443 is recorded; the key is the host string followed directly by the
            // thread id, so host "example.com" on thread 12 gives "example.com12", and a later
            // connect with the same key replaces the record.
            if (port == 443) {//for ssl socket
                ConnectionRecord connection = new ConnectionRecord();
                connection.setHostAddress(host);
                connection.setIp(ipAddr);
                connection.setPort(443);
                connection.setTcpTime(this.connectTime);
                ConnectionRecord.connectionRecords.
                        put(connection.getHostAddress() + Thread.currentThread().getId(), connection);
                SocketHook.threadNames.put(Thread.currentThread().getId(), host);
            }
        } catch (IOException e) {
            // The failure is logged against the host name (getHostName may need a reverse lookup)
            // and the original IOException is then rethrown unchanged.
            ApmDataCache.recordFailure(
                    address != null ? address.getHostName() : host,
                    port, "tcp connection error", e);
            throw e;
        } catch (Exception ex) {
            // Only unchecked exceptions reach this branch, so rethrowing ex needs no extra throws
            // clause.
            ThrowableExtension.printStackTrace(ex);
            throw ex;
        }
    }

    /**
     * connect
     *
     * @param endpoint endpoint
     * @param timeout  int
     * @throws IOException exception
     */
    protected void connect(SocketAddress endpoint, int timeout)
            throws IOException {
        String host = "";
        String ipAddr = "";
        try {
            this.threadId = Thread.currentThread().getId();
            long startTime = System.currentTimeMillis();
            invokeIo(5, new Object[]{endpoint, Integer.valueOf(timeout)});
            this.connectTime = (int) (System.currentTimeMillis() - startTime);
            Logger.debug("TCP建联时间3： " + this.connectTime);
            // The instanceof test already excludes null; other SocketAddress types leave host and
            // ipAddr empty.
            if (endpoint != null && endpoint instanceof InetSocketAddress) {
                host = ApmDataCache.getHostAddr((InetSocketAddress) endpoint);
                ipAddr = ApmDataCache.getIpAddr((InetSocketAddress) endpoint);
                Logger.debug("SocketImpl:dataSource = " + host + "\n length = " + ipAddr);
                this.ip = ipAddr;
            }
            // Uses the port field, not a port taken from the endpoint: invokeDelegate pulled the
            // delegate's fields after the call, so the field holds the port the delegate reports.
            if (this.port == 443) {
                ConnectionRecord connection = new ConnectionRecord();
                connection.setHostAddress(host);
                connection.setIp(ipAddr);
                connection.setPort(443);
                connection.setTcpTime(this.connectTime);
                ConnectionRecord.connectionRecords.
                        put(connection.getHostAddress() + Thread.currentThread().getId(), connection);
                SocketHook.threadNames.put(Thread.currentThread().getId(), host);
            }
        } catch (IOException e) {
            // The host name comes from the delegate's address if it has one, otherwise from the
            // endpoint; with neither, the failure is recorded with an empty host.
            InetAddress addr = getInetAddress();
            if (addr != null) {
                host = addr.getHostName();
            } else if (endpoint instanceof InetSocketAddress) {
                host = ((InetSocketAddress) endpoint).getHostName();
            }
            ApmDataCache.recordFailure(host, getPort(), "tcp connect error", e);
            throw e;
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            throw ex;
        }
    }

    /**
     * connect
     *
     * @param host String
     * @param port int
     * @throws IOException exception
     */
    protected void connect(String host, int port)
            throws IOException {
        try {
            this.threadId = Thread.currentThread().getId();
            long startTime = System.currentTimeMillis();
            invokeIo(6, new Object[]{host, Integer.valueOf(port)});
            this.connectTime = (int) (System.currentTimeMillis() - startTime);
            Logger.debug("TCP建联时间1： " + this.connectTime);
            // An empty or null host is never recorded, even on port 443.
            if (port == 443 && !TextUtils.isEmpty(host)) {
                ConnectionRecord connection = new ConnectionRecord();
                connection.setHostAddress(host);
                // No resolved address is available on this path, so the host string is stored as
                // the ip too.
                connection.setIp(host);
                connection.setPort(port);
                connection.setTcpTime(this.connectTime);
                ConnectionRecord.connectionRecords.
                        put(connection.getHostAddress() + Thread.currentThread().getId(), connection);
                SocketHook.threadNames.put(Thread.currentThread().getId(), host);
            }
        } catch (IOException e) {
            ApmDataCache.recordFailure(host,
                    port, "tcp connection error", e);
            throw e;
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            throw ex;
        }
    }

    /**
     * create
     *
     * @param stream boolean
     * @throws IOException exception
     */
    protected void create(boolean stream) throws IOException {
        // Create runs before any connect, and invokeDelegate pulls the delegate's fd into this
        // impl afterwards.
        invokeIo(7, new Object[]{Boolean.valueOf(stream)});
    }

    @Override
    public TransactionState getCurrentState() {
        Logger.debug("MonitorSocketImpl createNewStats:");
        // A new state is built on each call from the data of the last connect, not from the queue.
        TransactionState xrayState = new TransactionState();
        xrayState.setIp(ip == null ? "" : ip);
        xrayState.setPort(port);
        if (port == 443) {
            xrayState.setScheme("https://");
        } else {
            xrayState.setScheme("http://");
        }
        xrayState.setTcpTime(connectTime);
        return xrayState;
    }

    @Override
    public TransactionState getPreviousState() {
        synchronized (statsQueue) {
            // Returns the oldest queued state, or null when the queue is empty.
            return statsQueue.poll();
        }
    }

    @Override
    public long getThreadId() {
        return this.threadId;
    }

    /**
     * getFileDescriptor
     *
     * @return FileDescriptor fd
     */
    @Override
    protected FileDescriptor getFileDescriptor() {
        // Returns null if the reflective call failed and the error was logged rather than thrown.
        return invokeWrapped(8, new Object[]{});
    }

    /**
     * getInetAddress
     *
     * @return InetAddress inetAddress
     */
    @Override
    protected InetAddress getInetAddress() {
        return invokeWrapped(9, new Object[]{});
    }

    /**
     * getInputStream
     *
     * @return InputStream inputStream
     */
    @Override
    protected InputStream getInputStream() throws IOException {
        // The raw stream is fetched reflectively first; wrapping happens only after the delegate
        // call has succeeded.
        InputStream input = (InputStream) invokeIo(10, new Object[]{});
        try {
            input = wrapInputStream(input);
        } catch (ThreadDeath e) {
            // ThreadDeath is rethrown so that stopping a thread still works, while any other
            // failure while wrapping is ignored and the caller gets the unwrapped stream.
            throw e;
        } catch (Throwable e) {

        }
        return input;
    }

    /**
     * getLocalPort
     *
     * @return int port
     */
    @Override
    protected int getLocalPort() {
        // The generic result is unboxed to int here, so a null result from a swallowed reflection
        // error would surface as a NullPointerException.
        return invokeWrapped(11, new Object[]{});
    }

    /**
     * getOption
     *
     * @param optID int
     * @return Object object
     * @throws SocketException exception
     */
    public Object getOption(int optID) throws SocketException {
        // Called directly rather than through reflection, because getOption is public on the
        // SocketOptions interface; fields are not synchronised on this path.
        return delegate.getOption(optID);
    }

    /**
     * getOutputStream
     *
     * @return OutputStream outputStream
     */
    @Override
    protected OutputStream getOutputStream() throws IOException {
        // Same order as getInputStream: fetch the raw stream, then wrap it, falling back to the
        // raw stream if wrapping fails.
        OutputStream output = (OutputStream) invokeIo(12, new Object[]{});
        try {
            output = wrapOutputStream(output);
        } catch (ThreadDeath e) {
            throw e;
        } catch (Throwable e) {

        }
        return output;
    }

    /**
     * getPort
     *
     * @return port int
     */
    @Override
    protected int getPort() {
        // As with getLocalPort, the generic result is unboxed to int.
        return invokeWrapped(13, new Object[]{});
    }

    /**
     * listen
     *
     * @param count int
     * @throws IOException exception
     */
    protected void listen(int count) throws IOException {
        invokeIo(14, new Object[]{Integer.valueOf(count)});
    }

    /**
     * sendUrgentData
     *
     * @param value int
     * @throws IOException exception
     */
    protected void sendUrgentData(int value) throws IOException {
        invokeIo(15, new Object[]{Integer.valueOf(value)});
    }

    /**
     * setOption
     *
     * @param optID int
     * @param value Object
     * @throws SocketException ecxeption
     */
    public void setOption(int optID, Object value) throws SocketException {
        // Called directly like getOption, with no field copying around it.
        delegate.setOption(optID, value);
    }

    /**
     * setPerformancePreferences
     *
     * @param connectionTime int
     * @param latency        int
     * @param bandwidth      int
     */
    protected void setPerformancePreferences(int connectionTime, int latency,
                                             int bandwidth) {
        // The returned value, expected to be null for a void method, is ignored.
        invokeWrapped(16, new Object[]{Integer.valueOf(connectionTime),
                Integer.valueOf(latency), Integer.valueOf(bandwidth)});
    }

    @Override
    protected void shutdownInput() throws IOException {
        invokeIo(17, new Object[]{});
        Logger.debug("XrayPlainSocketImpl -> shutdownInput17 关闭stream连接！");
    }

    /**
     * shutdownOutput
     *
     * @throws IOException exception
     */
    protected void shutdownOutput() throws IOException {
        invokeIo(18, new Object[]{});
        Logger.debug("XrayPlainSocketImpl -> shutdownInput18 关闭stream连接！");
    }

    /**
     * supportsUrgentData
     *
     * @return boolean support
     */
    protected boolean supportsUrgentData() {
        // A null result here would fail while unboxing to boolean.
        return invokeWrapped(19, new Object[]{});
    }

    /**
     * toString
     *
     * @return String stirng
     */
    public String toString() {
        return delegate.toString();
    }

    /**
     * wrapInputStream
     *
     * @param in InputStream
     * @return InputStream inputstream
     */
    private InputStream wrapInputStream(InputStream in) {
        // A null stream is passed through without wrapping.
        if (in != null) {
            // The wrapper is reused only when it wraps this exact stream; a different underlying
            // stream gets a new wrapper, which replaces the cached one.
            if (inputWrapper != null && inputWrapper.wrapsStream(in)) {
                in = inputWrapper;
            } else {
                Logger.debug("XraySocketImpl->new InputStream here");
                inputWrapper = new HttpResponseInputStream(this, in);
                in = inputWrapper;
            }
        }
        return in;
    }

    /**
     * wrapOutputStream
     *
     * @param out OutputStream
     * @return OutputStream outputstream
     */
    private OutputStream wrapOutputStream(OutputStream out) {
        if (out != null) {
            // Same reuse rule as wrapInputStream, applied to outputWrapper.
            if (outputWrapper != null && outputWrapper.wrapsStream(out)) {
                out = outputWrapper;
            } else {
                Logger.debug("XraySocketImpl->new OutputStream here");
                outputWrapper = new HttpRequestOutputStream(this, out);
                out = outputWrapper;
            }
        }
        return out;
    }

    // CHECKSTYLE:OFF
    static {
        try {
            // Fields are looked up one by one, so when one is missing the fields after it stay
            // null; the NoSuchFieldException branch relies on this.
            addressField = SocketImpl.class.getDeclaredField("address");
            fdField = SocketImpl.class.getDeclaredField("fd");
            localportField =
                    SocketImpl.class.getDeclaredField("localport");
            portField = SocketImpl.class.getDeclaredField("port");

            // The fields are protected members of SocketImpl, so they must be made accessible
            // before get and set can read and write them on another instance.
            ReflectUtil.makeAccessible(new AccessibleObject[]{addressField, fdField, localportField, portField});
            // The slot numbers assigned below are the indexes the forwarding methods pass to
            // invokeIo and invokeWrapped.
            reflectMethods[0] =
                    SocketImpl.class.getDeclaredMethod("accept", new Class[]{SocketImpl
                            .class});
            reflectMethods[1] =
                    SocketImpl.class.getDeclaredMethod("available", (Class[]) null);
            reflectMethods[2] =
                    SocketImpl.class.getDeclaredMethod("bind", new Class[]{InetAddress
                            .class, Integer.TYPE});
            reflectMethods[3] =
                    SocketImpl.class.getDeclaredMethod("close", (Class[]) null);
            reflectMethods[4] =
                    SocketImpl.class.getDeclaredMethod("connect",
                            new Class[]{InetAddress.class,
                                    Integer.TYPE});
            reflectMethods[5] =
                    SocketImpl.class.getDeclaredMethod("connect",
                            new Class[]{SocketAddress.class,
                                    Integer.TYPE});
            reflectMethods[6] =
                    SocketImpl.class.getDeclaredMethod("connect", new Class[]{String
                            .class, Integer.TYPE});
            reflectMethods[7] =
                    SocketImpl.class.getDeclaredMethod("create", new Class[]{Boolean
                            .TYPE});
            reflectMethods[8] =
                    SocketImpl.class.getDeclaredMethod("getFileDescriptor", (Class[])
                            null);
            reflectMethods[9] =
                    SocketImpl.class.getDeclaredMethod("getInetAddress", (Class[])
                            null);
            reflectMethods[10] =
                    SocketImpl.class.getDeclaredMethod("getInputStream", (Class[]) null);
            reflectMethods[11] =
                    SocketImpl.class.getDeclaredMethod("getLocalPort", (Class[]) null);
            reflectMethods[12] =
                    SocketImpl.class.getDeclaredMethod("getOutputStream", (Class[]) null);
            reflectMethods[13] =
                    SocketImpl.class.getDeclaredMethod("getPort", (Class[]) null);
            reflectMethods[14] =
                    SocketImpl.class.getDeclaredMethod("listen", new Class[]{Integer.TYPE});
            reflectMethods[15] =
                    SocketImpl.class.getDeclaredMethod("sendUrgentData",
                            new Class[]{Integer.TYPE});
            reflectMethods[16] =
                    SocketImpl.class
                            .getDeclaredMethod("setPerformancePreferences",
                                    new Class[]{Integer
                                            .TYPE, Integer.TYPE, Integer.TYPE});
            reflectMethods[17] =
                    SocketImpl.class.getDeclaredMethod("shutdownInput", (Class[]) null);
            reflectMethods[18] =
                    SocketImpl.class.getDeclaredMethod("shutdownOutput",
                            (Class[]) null);
            reflectMethods[19] =
                    SocketImpl.class.getDeclaredMethod("supportsUrgentData",
                            (Class[]) null);
            // Methods are made accessible in one call only after all twenty lookups succeed.
            ReflectUtil.makeAccessible(reflectMethods);
            staticInitOk = true;
        } catch (SecurityException e) {
            staticInitOk = false;
            Logger.error("静态初始化块：SecurityException", e);
            setStaticError(e);
        } catch (NoSuchMethodException e) {
            staticInitOk = false;
            // Slots are filled in order, so the first null slot names the missing method; for
            // example, if the connect(SocketAddress, int) lookup fails, slots 0 to 4 are set and
            // "Bad method: 5" is reported.
            int missingMethod = reflectMethods.length;
            for (int i = 0; i < reflectMethods.length; i++) {
                if (reflectMethods[i] == null) {
                    missingMethod = i;
                    break;
                }
            }
            Logger.error("Bad method: " + missingMethod, e);
            setStaticError(new HookException("Bad method: " + missingMethod, e));
        } catch (NoSuchFieldException e) {
            staticInitOk = false;
            // Checks in lookup order, so the first null field is the one whose lookup threw.
            String missingField = "unknown";
            if (addressField == null) {
                missingField = "sddress";
            } else if (fdField == null) {
                missingField = "fd";
            } else if (localportField == null) {
                missingField = "localport";
            } else if (portField == null) {
                missingField = "port";
            }
            Logger.error("No such field: " + missingField, e);
            setStaticError(new HookException("No such field: " + missingField, e));
        } catch (Throwable e) {
            // Any other failure, such as one from makeAccessible, is kept as the error as it
            // stands.
            staticInitOk = false;
            Logger.error("静态初始化块：Throwable", e);
            setStaticError(e);
        }

    }

    // Copies this impl's fields to the delegate, invokes the method and copies them back.
    private <T> T invokeDelegate(int which, Object[] args) throws Exception {
        try {
            Object result = null;

            // Pushing first means the delegate sees any change made to this impl's fields since
            // the last call.
            this.pushDelegateFields();

            try {
                // Illegal-argument, illegal-access, class-cast and other non-invocation exceptions
                // from this call are only logged, leaving result null for the caller to deal with.
                result = reflectMethods[which].invoke(delegate, args);
            } catch (IllegalArgumentException e) {
                Logger.error("IllegalArgumentException error!", e);
            } catch (IllegalAccessException e) {
                Logger.error("IllegalAccessException error!", e);
            } catch (InvocationTargetException e) {
                // The delegate's own exception is unwrapped: an Exception cause is rethrown as it
                // is, so an IOException reaches the caller unchanged, an Error cause is logged and
                // wrapped in HookException, and a missing cause is wrapped in SslWrapException.
                Throwable cause = e.getTargetException();
                if (cause == null) {
                    throw new SslWrapException(e);
                } else if (cause instanceof Exception) {
                    throw (Exception) cause;
                } else if (cause instanceof Error) {
                    Logger.fatal("fetal ERROR!!");
                }
                throw new HookException(cause);
            } catch (ClassCastException e) {
                Logger.error("ClassCastException error!", e);
            } catch (Exception e) {
                Logger.error("Exception error!", e);
            } finally {
                // Pulling in finally keeps this impl's fields matching the delegate even when the
                // call failed part-way.
                this.pullDelegateFields();
            }

            // The cast is unchecked, so a mismatched T only fails later, where the caller uses the
            // value.
            return ((T) result);
        } catch (Throwable t) {
            // Rethrows the caught throwable as it stands, checked or not, without declaring it.
            throw sneakyThrow(t);
        }
    }

    // Used for methods that declare IOException: IOExceptions and runtime exceptions pass through,
    // and any other checked exception is wrapped in SslWrapException.
    private Object invokeIo(int which, Object[] args) throws IOException {
        try {
            try {
                return invokeDelegate(which, args);
            } catch (IOException ioe) {
                throw ioe;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new SslWrapException(e);
            }
        } catch (Throwable t) {
            // The sneaky rethrow lets the exception out without adding a wider throws clause.
            throw sneakyThrow(t);
        }
    }

    // Used for methods that declare no checked exceptions, so every checked exception from the
    // delegate is turned into SslWrapException.
    private <T> T invokeWrapped(int which, Object[] args) {
        try {
            return invokeDelegate(which, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SslWrapException(e);
        }
    }

    private static void setStaticError(Throwable t) {
        DelegatingSocketImpl.staticInitError = t;
    }

    // Copies the delegate's four fields into this impl; a failure here is thrown, not just logged.
    private void pullDelegateFields() {
        try {
            this.address = (InetAddress) addressField.get(delegate);
            this.fd = (FileDescriptor) fdField.get(delegate);
            this.localport = localportField.getInt(delegate);
            this.port = portField.getInt(delegate);
        } catch (IllegalArgumentException e) {
            throw new SslWrapException(e);
        } catch (IllegalAccessException e) {
            throw new SslWrapException(e);
        }
    }

    // Copies this impl's four fields into the delegate; a failure here is only logged, so the call
    // still goes ahead.
    private void pushDelegateFields() {
        try {
            addressField.set(delegate, this.address);
            fdField.set(delegate, this.fd);
            localportField.setInt(delegate, this.localport);
            portField.setInt(delegate, this.port);
        } catch (IllegalArgumentException e) {
            Logger.error("IllegalArgumentException error!", e);
        } catch (IllegalAccessException e) {
            Logger.error("IllegalAccessException error!", e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // CHECKSTYLE:ON
}
