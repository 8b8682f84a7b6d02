/*
 * Wraps an InputStream so that each read is returned to the caller and also handed to a
 * StreamBufferFormat parser, which starts as an InputStreamBuffer built around this object. The
 * parser reports the status code, content type, headers and body size back through the
 * StreamListener methods. These fill a TransactionState that is first built from the listener's
 * previous state. When the body size arrives, saveData completes the record with end time, byte
 * count, keep-alive flag, and TCP, DNS and total times, then filters and trims it and inserts a
 * copy into ApmDataCache. saveCount tracks how many responses were saved on this stream, so a
 * later status code starts a new state for a reused connection.
 */
package com.baidu.xray.agent.socket.stream;

import android.text.TextUtils;

import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.socket.TransactionState;
import com.baidu.xray.agent.socket.TransactionStateListener;
import com.baidu.xray.agent.socket.parser.InputStreamBuffer;
import com.baidu.xray.agent.socket.parser.StreamBufferFormat;
import com.baidu.xray.agent.socket.parser.StreamBufferNull;
import com.baidu.xray.agent.socket.parser.StreamListener;
import com.baidu.xray.agent.socket.hook.ConnectionRecord;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;

/**
 * 响应状态信息记录
 *
 */

public class HttpResponseInputStream extends InputStream implements StreamListener {

    /**
     * Counts saveData calls that found a state, including calls that later return early; 0 means
     * no response on this stream has been saved yet.
     */
    private int saveCount;
    /**
     * Last content string reported by the parser.
     */
    private String content;
    private TransactionStateListener socket;
    private InputStream delegate;
    private StreamBufferFormat streamBuffer;
    /**
     * Current response record; getRecord creates it lazily, and onStatusCode replaces it for each
     * response after the first.
     */
    private TransactionState state;

    public HttpResponseInputStream(
            TransactionStateListener socket, InputStream inputStream) {
        if (socket == null) {
            Logger.error("XRAY-NET", "socket was null");
            throw new NullPointerException("socket was null");
        }
        if (inputStream == null) {
            Logger.error("XRAY-NET", "delegate was null");
            throw new NullPointerException("delegate was null");
        }
        this.socket = socket;
        this.delegate = inputStream;
        streamBuffer = newStreamBuffer();
        saveCount = 0;
        if (streamBuffer == null) {
            throw new NullPointerException("parser was null");
        }
    }

    private void recordTime(long time) {
        if (state != null) {
            state.setResponseEndTime(time);
        }
    }

    private void recordByte(int value) {
        streamBuffer.onByteRead(value);
    }

    /**
     * A failure swaps in StreamBufferNull so later reads skip parsing; ThreadDeath is rethrown so
     * thread termination is not swallowed.
     */
    private void safeCustomRead(byte[] buffer, int offset, int length) {
        Logger.debug("XRAY-NET", "input:streamCustomRead");
        try {
            customRead(buffer, offset, length);
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable t) {
            this.streamBuffer = StreamBufferNull.INSTANCE;
            ThrowableExtension.printStackTrace(t);
			/* 打印下异常堆栈信息，帮助问题定位 */
            Logger.error("XRAY-NET", "异常堆栈。。。", t);
        }

    }

    private void customRead(byte[] buffer, int offset, int length) {
        Logger.debug("XRAY-NET", "input:customRead");

        streamBuffer.bufferData(buffer, offset, length);
    }

    /**
     * Creates the record once from the listener's previous state and reuses it after that; unlike
     * the request side, it never returns null.
     */
    private TransactionState getRecord() {
        if (state == null) {
            state = new TransactionState(socket.getPreviousState());
        }

        return state;
    }

    /**
     * 获取返回状态码和请求状态时间戳
     *
     */
    @Override
    public boolean onStatusCode(int statusCode) {
        Logger.debug("XRAY-NET", "input:inStatusCode: " + statusCode);
        TransactionState ts = getRecord();
        // Trace: the first status code keeps the state built from the previous state (saveCount
        // 0). Once one response has been saved, saveCount is 1, and the next status code starts a
        // blank TransactionState for the reused connection.
        if (saveCount > 0) {
            ts = new TransactionState();
            state = ts;
        }
        if (ts != null) {
            ts.setStatusCode(statusCode);
            ts.setResponseStartTime(System.currentTimeMillis());
        }
        // 获取URL
        String url = ts.getUrl();
        Logger.debug("XRAY-NET", "url = " + url);
        // Returns true only when the record carries a non-empty URL.
        return !TextUtils.isEmpty(url);
    }

    @Override
    public void onStreamBytes(int bytes) {
        Logger.debug("XRAY-NET", "input:streamBytes(int bytes): " + bytes);
        saveData(bytes, -1L);
    }

    @Override
    public void onOutHost(String host) {
        Logger.debug("XRAY-NET", "input:outHost(String host): " + host);
    }

    @Override
    public void onStreamContent(String content) {
        Logger.debug("XRAY-NET", "input:streamContent(String content): " + content);
        this.content = content;
    }

    /**
     * 获取响应类型
     */
    @Override
    public void onContentType(String contentType) {
        Logger.debug("XRAY-NET", "input:contentType(String contentType): " + contentType);
        TransactionState ts = getRecord();
        if (ts != null) {
            Logger.debug("XRAY-NET", "content-type found:" + contentType);
            // Drops the parameters after the first ';', so "text/html; charset=utf-8" becomes
            // "text/html"; a leading ';' (index 0) leaves the value unchanged.
            int index = contentType.indexOf(";");
            if (index > 0 && index < contentType.length()) {
                contentType = contentType.substring(0, index);
            }
            ts.setContentType(contentType);
        }
    }

    /**
     * 保存状态值
     *
     * @param byteReceived 字节数
     * @param time         响应时间
     */
    @Override
    public void saveData(int byteReceived, long time) {
        Logger.debug("XRAY-NET", "input inSaveData! " + "byteReceived = "
                + byteReceived + "; " + "var2 = " + time);

        try {
            // Nothing is saved when no callback has created a state yet.
            if (state != null) {
                // 如果状态改变了，直接保存状态
                if (saveCount > 0) {
                    // A record after the first was started blank in onStatusCode, so its shared
                    // fields are filled from the previous state before use.
                    ApmDataCache.fillFromPrevious(socket, state);
                }
                state.setResponseEndTime(System.currentTimeMillis());
                state.setBytesReceived(byteReceived);
                // The count rises before the early returns below, so the keep-alive flag is 0 only
                // for the first save on this stream and 1 for each later save, even when an
                // earlier record was not cached.
                saveCount++;
                if (saveCount == 1) {
                    state.setKeepAlive(0);
                } else {
                    state.setKeepAlive(1);
                }
                // https 请求且 TCP 耗时为0时，从连接记录中取 TCP 耗时
                int tcpTime = state.getTcpTime();
                // Only port 443 with no TCP time is looked up. The key is host concatenated with
                // the socket's thread id, e.g. "a.com" and 1700 give "a.com1700". A missing entry
                // ends the method without caching.
                if (state.getPort() == 443 && tcpTime == 0) {
                    String host = state.getHost();
                    long threadId = socket.getThreadId();
                    Logger.debug("XRAY-NET", "根据host和threadId获取TCP，host = "
                            + host + "; threadId = " + threadId);
                    ConnectionRecord record = ConnectionRecord.connectionRecords.get(
                            host + threadId);
                    // 考虑到如果哪里出了问题，map里面没有值的情况
                    if (record == null) {
                        Logger.error("XRAY-NET", "no tcp event found in map!");
                        return;
                    }
                    record.setConnected(true);
                    state.setTcpTime(record.getTcpTime());
                }

                // 只有在 dns 耗时小于0时，从map里取 dns 耗时
                if (state.getDnsTime() < 0) {
                    Logger.error("XRAY-NET", "ok请求的dns时间在map里面取！");
                    // Strips the port before the lookup, so "a.com:8080" becomes "a.com"; a host
                    // missing from the map keeps its negative DNS time.
                    String host = state.getHost().split(":")[0];
                    if (ApmDataCache.dnsCostMap.containsKey(host)) {
                        int dnsTime = ApmDataCache.dnsCostMap.get(host);
                        state.setDnsTime(dnsTime);
                    }
                }
                // A positive time overrides the clock-based end time; onStreamBytes passes -1, so
                // that path keeps the clock value.
                if (time > 0) {
                    recordTime(time);
                }

                // Total time is the response end minus the request start, so an end of 1350 and a
                // start of 1000 give 350; a start of 0 ends the method without caching the record.
                if (state != null) {
                    // 如果当前state的起始时间为0，则不计算时间
                    if (state.getTimeStamp() == 0) {
                        Logger.error("XRAY-NET", "header里的起始时间为0 ！");
                        return;
                    }
                    int totalTime = (int) (state.getResponseEndTime()
                            - state.getTimeStamp());
                    state.setTotalTime(totalTime);
                }

                Logger.debug("XRAY-NET", String.valueOf(saveCount) + ":" + "入库前网络数据如下：\n" + state.toString());

                String host = state.getHost();
                String path = state.getPath();
                if (host != null && path != null) {
                    //如果请求路径中包含有host，则不上报
                    if (path.contains(host) || host.contains(path)) {
                        Logger.error("XRAY-NET", "设置代理，过滤掉这部分网络请求数据");
                        return;
                    }

                    //如果请求路径中的长度超过500，则substring
                    if (path.length() > 500) {
                        String subPath = path.substring(0, 500);
                        state.setPath(subPath);
                    }
                }

                    // 缓存网络数据
                    ApmDataCache.insertCache(
                            new com.baidu.xray.agent.cache.TransactionState(state),
                            "nt");
                }

        } catch (Exception e) {
            // Any exception in this bookkeeping is logged and not passed on to the caller.
            Logger.error("XRAY-NET", "HttpResponseParsingInputStream error:", e);
        }
    }

    @Override
    public void setStreamBufferFormat(StreamBufferFormat format) {
        Logger.debug("XRAY-NET", "input: setAStreamBufferFormat(AStreamBufferFormat impl)");
        this.streamBuffer = format;
    }

    /**
     * Compares by reference, so this is true only for the exact stream given to the constructor.
     */
    public boolean wrapsStream(InputStream stream) {
        return delegate == stream;
    }

    @Override
    public void setTraceId(String traceId) {
        Logger.debug("XRAY-NET", "input:setTyIdRandomInt(String randomInt): " + traceId);
    }

    @Override
    public void setHttpLibType(String libType) {
        Logger.debug("XRAY-NET", "input:setHttpLibType(String libType): " + libType);
    }

    /**
     * InputStream's API
     */
    @Override
    public int available() throws IOException {
        return delegate.available();
    }

    @Override
    public void close() {
        try {
            try {
                // The parser is shut down first, and its failures are only printed, so the
                // delegate is still closed. Delegate failures are logged and rethrown unchanged
                // through sneakyThrow, because close() declares no checked exception.
                streamBuffer.closeBuffer();
            } catch (ThreadDeath death) {
                throw death;
            } catch (Throwable t) {
                ThrowableExtension.printStackTrace(t);
            }

            try {
                delegate.close();
            } catch (IOException ioException) {
                Logger.error("XRAY-NET", "InputStream close IOException!!!", ioException);
                throw ioException;
            } catch (Exception e) {
                Logger.error("XRAY-NET", "InputStream close error!", e);
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public StreamBufferFormat getStreamBufferFormat() {
        Logger.debug("XRAY-NET", "input: setAStreamBufferFormat()");
        return streamBuffer;
    }

    @Override
    public StreamBufferFormat newStreamBuffer() {
        Logger.debug("XRAY-NET", "input:newStreamBuffer()");
        return new InputStreamBuffer(this);
    }

    @Override
    public String getRequestMethod() {
        TransactionState ts = getRecord();
        String method = null;
        if (ts != null) {
            method = ts.getRequestMethod();
        }
        Logger.debug("XRAY-NET", "input:getRequestMethod(): " + method);
        return method;
    }

    @Override
    public void setMethodPath(String method, String path) {
        Logger.debug("XRAY-NET", "input:getMethodPath: " + method + "; "
                + path);
    }

    @Override
    public void mark(int readlimit) {
        delegate.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return delegate.markSupported();
    }

    @Override
    public void headerParam(String key, String value) {
        Logger.debug("XRAY-NET", "input:headerParam(String key, String value)");

        TransactionState ts = getRecord();
        if (ts == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        // Response headers go into the record's extras rather than its request headers; a null or
        // empty name or value is skipped.
        ts.addExtra(key, value);

    }

    @Override
    public int read() {
        try {
            int value;
            try {
                value = delegate.read();
            } catch (IOException ioException) {
                throw ioException;
            }

            // The parser is skipped once it has been replaced by StreamBufferNull; the
            // end-of-stream value -1 is passed to it like any other byte.
            if (streamBuffer != StreamBufferNull.INSTANCE) {
                try {
                    recordByte(value);
                } catch (ThreadDeath death) {
                    throw death;
                } catch (Throwable e) {
                    // A parser failure stops parsing for the rest of the stream, while the byte is
                    // still returned to the caller.
                    streamBuffer = StreamBufferNull.INSTANCE;

                    ThrowableExtension.printStackTrace(e);
                }
            }

            return value;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int read(byte[] b) {
        try {
            int len = -1;
            try {
                // len is passed to the parser as the delegate returned it, including -1 at end of
                // stream.
                len = this.delegate.read(b);
            } catch (IOException e) {
                throw e;
            }
            if (streamBuffer != StreamBufferNull.INSTANCE) {
                safeCustomRead(b, 0, len);
            }
            return len;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int read(byte[] dest, int destStart, int maxBytes) {
        try {
            int len = -1;
            try {
                len = delegate.read(dest, destStart, maxBytes);
            } catch (IOException ioException) {
                throw ioException;
            }

            if (streamBuffer != StreamBufferNull.INSTANCE) {
                safeCustomRead(dest, destStart, len);
            }

            return len;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        // Bytes replayed after a reset go through read again, so they reach the parser a second
        // time.
        delegate.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes never reach the parser.
        return delegate.skip(n);
    }

    // 原样抛出受检异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
