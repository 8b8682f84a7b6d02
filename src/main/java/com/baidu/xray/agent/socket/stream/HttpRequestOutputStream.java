/*
 * Wraps an OutputStream so that each write goes first to the real stream and is then handed to a
 * StreamBufferFormat parser, which starts as an OutputStreamBuffer built around this object. The
 * parser calls back through the StreamListener methods with the host, headers, method and path,
 * trace id, library tag and byte count. These values go into a TransactionState taken lazily from
 * the listener's current state. setMethodPath passes that state to onStateReady, and onStreamBytes
 * closes it out with bytes sent and an end time, then drops the cached reference so the next
 * request fetches a new one. A parser failure replaces the parser with StreamBufferNull.INSTANCE
 * while the underlying writes continue.
 */
package com.baidu.xray.agent.socket.stream;

import android.text.TextUtils;

import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.socket.TransactionState;
import com.baidu.xray.agent.socket.TransactionStateListener;
import com.baidu.xray.agent.socket.parser.OutputStreamBuffer;
import com.baidu.xray.agent.socket.parser.StreamBufferFormat;
import com.baidu.xray.agent.socket.parser.StreamBufferNull;
import com.baidu.xray.agent.socket.parser.StreamListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 请求状态信息记录
 *
 */

public class HttpRequestOutputStream extends OutputStream implements StreamListener {

    /**
     * Source of the current TransactionState and receiver of onStateReady; the constructor rejects
     * null.
     */
    private TransactionStateListener socket;
    private OutputStream delegate;
    private StreamBufferFormat streamBuffer;
    /**
     * Cached state for the request being parsed; it is null until getRecord first runs, and null
     * again after onStreamBytes.
     */
    private TransactionState state;

    public HttpRequestOutputStream(
            TransactionStateListener listener, OutputStream out) {
        if (listener == null) {
            throw new NullPointerException("socket was null");
        }
        if (out == null) {
            throw new NullPointerException("output stream was null");
        }
        this.socket = listener;
        this.delegate = out;
        // The buffer comes from the overridable factory, which receives this object as its
        // listener; a null result is rejected.
        streamBuffer = newStreamBuffer();
        if (streamBuffer == null) {
            throw new NullPointerException("parser was null");
        }
    }

    /**
     * Fetches the listener's current state once and caches it; it throws Error when the listener
     * has none, so callers never receive null.
     */
    private TransactionState getRecord() {
        if (state == null) {
            state = socket.getCurrentState();
        }
        if (state == null) {
            throw new Error("Not null assertion failed");
        }
        return state;
    }

    private void safeCustomWrite(byte[] buffer, int offset, int length) {
        Logger.debug("XRAY-NET", "output:streamCustomWrite");
        try {
            customWrite(buffer, offset, length);
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable t) {
            // After a parse failure the parser is swapped out so later writes skip it; the bytes
            // already reached the delegate, so the output is unaffected.
            this.streamBuffer = StreamBufferNull.INSTANCE;
            ThrowableExtension.printStackTrace(t);
        }
    }

    private void customWrite(byte[] buffer, int offset, int length) {
        Logger.debug("XRAY-NET", "output:customWrite");
        streamBuffer.bufferData(buffer, offset, length);
    }

    @Override
    public boolean onStatusCode(int statusCode) {
        Logger.debug("XRAY-NET", "output:inStatusCode: " + statusCode);
        return true;
    }

    /**
     * 获取请求数据大小
     */
    @Override
    public void onStreamBytes(int bytes) {
        Logger.debug("XRAY-NET", "output:streamBytes(int bytes): " + bytes);
        // Reads the field directly instead of calling getRecord, so nothing is recorded if no
        // earlier callback fetched a state. Clearing the field makes the next callback fetch the
        // listener's new current state.
        TransactionState ts = this.state;
        this.state = null;
        if (ts != null) {
            ts.setBytesSent(bytes);
            ts.setRequestEndTime(System.currentTimeMillis());
        }
    }

    /**
     * 获取HOST
     */
    @Override
    public void onOutHost(String host) {
        Logger.debug("XRAY-NET", "output:outHost(String host): " + host);
        TransactionState ts = getRecord();
        if (ts != null) {
            ts.setHost(host);
        }
    }

    @Override
    public void onStreamContent(String content) {
        Logger.debug("XRAY-NET", "output:streamContent(String content)"
                + content);
    }

    @Override
    public void onContentType(String contentType) {
        Logger.debug("XRAY-NET", "output:contentType(String contentType): "
                + contentType);
    }

    /**
     * 保存状态值
     *
     * @param byteReceived 字节数
     * @param time         响应时间
     */
    @Override
    public void saveData(int byteReceived, long time) {
        Logger.debug("XRAY-NET", "output:inSaveData");
        // The time argument is ignored; the end time comes from the clock in onStreamBytes.
        this.onStreamBytes(byteReceived);
    }

    @Override
    public void setStreamBufferFormat(StreamBufferFormat impl) {
        Logger.debug("XRAY-NET", "output:setAStreamBufferFormat");
        this.streamBuffer = impl;
    }

    /**
     * Compares by reference, so this is true only for the exact stream given to the constructor.
     */
    public boolean wrapsStream(OutputStream stream) {
        return delegate == stream;
    }

    @Override
    public void setTraceId(String traceId) {
        Logger.debug("XRAY-NET", "output:setTyIdRandomInt: " + traceId);
        TransactionState ts = getRecord();
        if (ts == null || traceId == null) {
            return;
        }
        // 设置tarceId
        ts.setTraceId(traceId);
    }

    @Override
    public void setHttpLibType(String libType) {
        Logger.debug("XRAY-NET", "output:setHttpLibType(String libType): "
                + libType);
        TransactionState ts = getRecord();
        if (ts == null || ts == null) {
            return;
        }
        String funcName;
        // Expects exactly three ';'-separated fields: name, timestamp and DNS time. For example,
        // "okhttp;1000;35" stores the name okhttp, timestamp 1000 and DNS time -1, because the
        // upper-cased name is OKHTTP, while "other;1000;35" keeps 35. Both numbers are parsed
        // before anything is stored, so a bad number or a null tag is logged and changes nothing;
        // any other field count is ignored silently.
        try {
            String[] strings = libType.split(";");
            if (strings != null && strings.length == 3) {
                funcName = strings[0];
                long timestamp = Long.parseLong(strings[1]);
                int dnsTime = Integer.parseInt(strings[2]);
                ts.setFuncName(funcName);
                ts.setTimeStamp(timestamp);
                if (funcName.toUpperCase().equals("OKHTTP")) {
                    // A negative DNS time makes the response side look the time up by host in
                    // ApmDataCache.dnsCostMap when the record is saved.
                    dnsTime = -1;
                }
                ts.setDnsTime(dnsTime);
            }
        } catch (Exception e) {
            Logger.logError("parse httplibtype error:", e);
        }
    }

    /**
     * OutputStream's API
     */
    @Override
    public void close() throws IOException {
        // Failures are logged and rethrown unchanged; the Exception branch can only see unchecked
        // exceptions here, so the method still declares just IOException.
        try {
            delegate.close();
        } catch (IOException e) {
            Logger.error("XRAY-NET", "OutputStream close IOException!!!", e);
            throw e;
        } catch (Exception e) {
            Logger.error("XRAY-NET", "OutputStream close error!!!", e);
            throw e;
        }
    }

    @Override
    public StreamBufferFormat getStreamBufferFormat() {
        Logger.debug("XRAY-NET", "output:getAStreamBufferFormat");
        return streamBuffer;
    }

    @Override
    public StreamBufferFormat newStreamBuffer() {
        Logger.debug("XRAY-NET", "output:newStreamBuffer");
        return new OutputStreamBuffer(this);
    }

    @Override
    public void flush() throws IOException {
        try {
            delegate.flush();
        } catch (IOException e) {
            Logger.error("XRAY-NET", "OutputStream flush IOException!!!", e);
            throw e;
        } catch (Exception e) {
            Logger.error("XRAY-NET", "OutputStream flush error!!!", e);
            throw e;
        }
    }

    @Override
    public String getRequestMethod() {
        Logger.debug("XRAY-NET", "***********output:getRequestMethod()");
        TransactionState ts = getRecord();
        if (ts != null) {
            return ts.getRequestMethod();
        }
        return null;
    }

    @Override
    public void setMethodPath(String method, String path) {
        Logger.debug("XRAY-NET", "output:getMethodPath: " + method + "； path = " + path);
        // getRecord never returns null, so the setters need no check; method and path are stored
        // before onStateReady hands the state to the listener.
        TransactionState ts = getRecord();

        // 设置请求方法
        ts.setRequestMethod(method);
        //设置path
        ts.setPath(path);
        // 保存状态
        socket.onStateReady(ts);
    }

    @Override
    public void headerParam(String key, String value) {
        // 只记录 header 名称，header 值可能含有凭据
        Logger.debug("XRAY-NET",
                "output:headerParam(String key, String value): " + key);
        TransactionState ts = getRecord();
        // TextUtils.isEmpty treats null as empty, so a header with a missing name or value is
        // dropped.
        if (ts == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        ts.addRequestHeader(key, value);
    }

    @Override
    public void write(int value) {
        try {
            // The delegate write runs first, and if it throws, the byte is not parsed. The outer
            // catch rethrows everything unchanged through sneakyThrow, including IOException,
            // because this override declares no checked exception.
            delegate.write(value);
            try {
                streamBuffer.onByteRead(value);
            } catch (ThreadDeath death) {
                throw death;
            } catch (Throwable e) {
                streamBuffer = StreamBufferNull.INSTANCE;

                ThrowableExtension.printStackTrace(e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // Parsing runs only after the delegate write returns, so bytes that failed to write are
        // never parsed.
        delegate.write(buffer);
        if (buffer != null) {
            safeCustomWrite(buffer, 0, buffer.length);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException {
        delegate.write(buffer, offset, len);
        if (buffer != null) {
            safeCustomWrite(buffer, offset, len);
        }
    }

    // 原样抛出受检异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does no runtime check, and any Throwable, checked ones
        // included, is thrown as is; the RuntimeException return type only lets callers write
        // throw sneakyThrow(t).
        throw (T) thrown;
    }
}
