/*
 * Every call goes to one real connection held in delegate; no method here reads the wrapper's
 * inherited fields. Calls that may open the connection first pass through the shared
 * ConnectionTracer, so the trace headers join the request while it can still change. Calls that
 * declare IOException also hand any failure to the tracer, which records it once and gives the
 * same exception back to throw. Setup, timeout and request-property calls forward untraced, so
 * they must come before the first connecting call, as with any HttpURLConnection.
 */
package com.baidu.xray.agent.cache.wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * HttpURLConnection that forwards every public method to the real connection. Before the first
 * call that may connect it adds the trace headers (ApmDataCache.addTraceHeaders); the first
 * IOException is saved as one "er" record and rethrown. Successes are recorded by the socket hook.
 */
public class HttpConnectionWrapper extends HttpURLConnection {
    private final HttpURLConnection delegate;
    /**
     * One tracer per connection: its started flag and saved state make the headers and the error
     * record happen at most once for this request.
     */
    private final ConnectionTracer tracer;

    public HttpConnectionWrapper(HttpURLConnection delegate) {
        // The superclass needs a URL; the getters here all ask delegate, so the wrapper's own copy
        // of this state is not consulted.
        super(delegate.getURL());
        this.delegate = delegate;
        // The tracer works on delegate, not on this wrapper, so the headers go onto the request
        // that is actually sent.
        this.tracer = new ConnectionTracer(delegate);
    }

    @Override
    public void connect() throws IOException {
        // Trace first: once delegate is connected, adding headers fails and the request leaves
        // without them.
        tracer.beforeConnect();
        try {
            delegate.connect();
        } catch (IOException e) {
            // onError returns e itself, so callers catch the same exception type and message as
            // without the wrapper; only the first failure of this connection is recorded.
            throw tracer.onError(e);
        }
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        tracer.beforeConnect();
        try {
            return delegate.getInputStream();
        } catch (IOException e) {
            throw tracer.onError(e);
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        tracer.beforeConnect();
        try {
            // getOutputStream opens the connection before any body is written, so the headers have
            // to be in place first.
            return delegate.getOutputStream();
        } catch (IOException e) {
            throw tracer.onError(e);
        }
    }

    @Override
    public InputStream getErrorStream() {
        // No tracing: by the HttpURLConnection contract this returns null on an unconnected
        // connection rather than connecting.
        return delegate.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        // The first response-reading call sends the request if no stream was taken yet, so it
        // traces too.
        tracer.beforeConnect();
        try {
            return delegate.getResponseCode();
        } catch (IOException e) {
            throw tracer.onError(e);
        }
    }

    @Override
    public String getResponseMessage() throws IOException {
        tracer.beforeConnect();
        try {
            return delegate.getResponseMessage();
        } catch (IOException e) {
            throw tracer.onError(e);
        }
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // Must run before the first traced call; by then delegate is connected and rejects a new
        // method with ProtocolException.
        delegate.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public Object getContent() throws IOException {
        // getContent connects and reads through delegate, so it is traced like getInputStream.
        tracer.beforeConnect();
        try {
            return delegate.getContent();
        } catch (IOException e) {
            throw tracer.onError(e);
        }
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        tracer.beforeConnect();
        try {
            return delegate.getContent(classes);
        } catch (IOException e) {
            throw tracer.onError(e);
        }
    }

    @Override
    public String getContentEncoding() {
        // The header getters declare no IOException: a failed connect inside them never reaches
        // onError, and delegate returns its no-value result (null or -1) instead.
        tracer.beforeConnect();
        return delegate.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        tracer.beforeConnect();
        return delegate.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        tracer.beforeConnect();
        return delegate.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        tracer.beforeConnect();
        return delegate.getContentType();
    }

    @Override
    public long getDate() {
        tracer.beforeConnect();
        return delegate.getDate();
    }

    @Override
    public long getExpiration() {
        tracer.beforeConnect();
        return delegate.getExpiration();
    }

    @Override
    public long getLastModified() {
        tracer.beforeConnect();
        return delegate.getLastModified();
    }

    @Override
    public String getHeaderField(String name) {
        tracer.beforeConnect();
        return delegate.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        tracer.beforeConnect();
        return delegate.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        tracer.beforeConnect();
        return delegate.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        tracer.beforeConnect();
        return delegate.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        tracer.beforeConnect();
        // defaultValue comes back when the header is missing or not a number.
        return delegate.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        tracer.beforeConnect();
        return delegate.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        tracer.beforeConnect();
        return delegate.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public Permission getPermission() throws IOException {
        // No beforeConnect here: asking for the permission adds no trace headers, though a failure
        // is still recorded.
        try {
            return delegate.getPermission();
        } catch (IOException e) {
            throw tracer.onError(e);
        }
    }

    @Override
    public URL getURL() {
        // The URL comes from delegate rather than the one given to super.
        return delegate.getURL();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        delegate.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        delegate.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        delegate.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        delegate.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        delegate.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Properties set here land on delegate, the same connection the trace headers are added to
        // at the first traced call.
        delegate.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String toString() {
        // toString shows the real connection, so logs name it rather than the wrapper.
        return delegate.toString();
    }
}
