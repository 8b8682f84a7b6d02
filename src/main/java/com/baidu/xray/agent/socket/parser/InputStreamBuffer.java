package com.baidu.xray.agent.socket.parser;

/**
 * Parses the HTTP responses read from a socket: status line, headers, body (none for HEAD, 1xx,
 * 204 and 304); at the end saves the bytes received and starts a fresh parser.
 */
public class InputStreamBuffer extends HttpStreamBuffer {
    private int statusCode;

    public InputStreamBuffer(StreamListener listener) {
        super(listener);
    }

    @Override
    protected void onStartLine(String startLine) {
        // Splits on single spaces: "HTTP/1.1 200 OK" gives 200 from parts[1]. A code that is not a
        // number throws NumberFormatException.
        String[] parts = startLine.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new IllegalStateException("not an HTTP response: " + startLine);
        }
        statusCode = Integer.parseInt(parts[1]);
        // The result (false when the state has no url yet) does not stop parsing.
        listener.onStatusCode(statusCode);
    }

    @Override
    protected void onHeader(String name, String value) {
        listener.headerParam(name, value);
        if (name.equalsIgnoreCase("Content-Type")) {
            listener.onContentType(value);
        }
    }

    @Override
    protected boolean isInterim() {
        // A 1xx head is followed by another head on the same message.
        return statusCode >= 100 && statusCode < 200;
    }

    @Override
    protected boolean mayHaveBody() {
        // A response to HEAD has no body, even when it carries a Content-Length.
        return statusCode != 204 && statusCode != 304 && !"HEAD".equalsIgnoreCase(listener.getRequestMethod());
    }

    @Override
    protected boolean readsUntilClose() {
        return true;
    }

    @Override
    protected void onMessageEnd(int bytes) {
        listener.saveData(bytes, System.currentTimeMillis());
        // A fresh parser for each response, so statusCode and the byte count start over.
        listener.setStreamBufferFormat(listener.newStreamBuffer());
    }
}
