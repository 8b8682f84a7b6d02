package com.baidu.xray.agent.socket.parser;

/**
 * Parses the HTTP requests written to a socket: request line, headers (Host and the XRAY trace
 * headers), body; at the end reports the bytes sent and starts a fresh parser.
 */
public class OutputStreamBuffer extends HttpStreamBuffer {

    public OutputStreamBuffer(StreamListener listener) {
        super(listener);
    }

    @Override
    protected void onStartLine(String startLine) {
        String[] parts = startLine.split(" ");
        // Exactly three parts are required, so a target containing a space, or a line without a
        // version, is not taken as HTTP.
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            throw new IllegalStateException("not an HTTP request: " + startLine);
        }
        listener.setMethodPath(parts[0], parts[1]);
    }

    @Override
    protected void onHeader(String name, String value) {
        listener.headerParam(name, value);
        if (name.equalsIgnoreCase("Host")) {
            listener.onOutHost(value);
        } else if (name.equalsIgnoreCase("XRAY-TRACEID")) {
            listener.setTraceId(value);
        } else if (name.equalsIgnoreCase("XRAY-REQ-FUNC-ST-DNS")) {
            listener.setHttpLibType(value);
        }
    }

    @Override
    protected boolean isInterim() {
        // Requests never have 1xx heads.
        return false;
    }

    @Override
    protected boolean mayHaveBody() {
        return true;
    }

    @Override
    protected boolean readsUntilClose() {
        // A request with neither Content-Length nor chunked encoding has no body and ends with its
        // head.
        return false;
    }

    @Override
    protected void onMessageEnd(int bytes) {
        listener.onStreamBytes(bytes);
        // A fresh parser for the next request written to the same stream.
        listener.setStreamBufferFormat(listener.newStreamBuffer());
    }
}
