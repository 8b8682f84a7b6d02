package com.baidu.xray.agent.socket.parser;

/**
 * Callbacks from an HTTP stream parser to the stream that feeds it (HttpRequestOutputStream for
 * requests, HttpResponseInputStream for responses).
 */
public interface StreamListener {
    /**
     * InputStreamBuffer ignores the result.
     */
    boolean onStatusCode(int statusCode);

    void onStreamBytes(int bytes);

    void onOutHost(String host);

    void onStreamContent(String content);

    void onContentType(String contentType);

    void saveData(int bytes, long time);

    void setStreamBufferFormat(StreamBufferFormat format);

    StreamBufferFormat getStreamBufferFormat();

    /**
     * A parser installs the new one through setStreamBufferFormat at the end of each message.
     */
    StreamBufferFormat newStreamBuffer();

    void setTraceId(String traceId);

    void setHttpLibType(String libType);

    String getRequestMethod();

    void setMethodPath(String method, String path);

    void headerParam(String key, String value);
}
