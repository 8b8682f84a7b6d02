package com.baidu.xray.agent.socket.parser;

/**
 * HTTP/1.x message parser shared by requests and responses: start line, headers, then a body
 * framed by Content-Length, chunked encoding or (responses only) the end of the stream. Counts
 * every byte of the message. Throws on a byte that cannot be part of a message head (a TLS record
 * starts with 0x16), so the stream turns parsing off.
 */
abstract class HttpStreamBuffer extends StreamBufferFormat {
    /**
     * HEAD covers the start line and headers. CHUNK_SIZE, CHUNK_END and TRAILER also read whole
     * lines; DONE ignores any further bytes.
     */
    private static final int HEAD = 0;
    private static final int BODY = 1;
    private static final int CHUNK_SIZE = 2;
    private static final int CHUNK_DATA = 3;
    private static final int CHUNK_END = 4;
    private static final int TRAILER = 5;
    private static final int UNTIL_CLOSE = 6;
    private static final int DONE = 7;

    protected final StreamListener listener;
    private final StringBuilder line = new StringBuilder();
    private int state = HEAD;
    private boolean startLine = true;
    /**
     * Stays -1 until a Content-Length header is seen; a later header overrides an earlier one.
     */
    private long contentLength = -1;
    private boolean chunked = false;
    /**
     * Bytes left in the current body or chunk; always above zero when state is BODY or CHUNK_DATA.
     */
    private long remaining;
    /**
     * Includes the heads of 1xx responses and the CRLFs that follow each chunk.
     */
    private int total;

    HttpStreamBuffer(StreamListener listener) {
        this.listener = listener;
    }

    /** The request or status line; throws when it is not HTTP. */
    protected abstract void onStartLine(String startLine);

    protected abstract void onHeader(String name, String value);

    /** True to read another head after this one (1xx responses). */
    protected abstract boolean isInterim();

    protected abstract boolean mayHaveBody();

    /** True when a body without length runs to the end of the stream. */
    protected abstract boolean readsUntilClose();

    protected abstract void onMessageEnd(int bytes);

    @Override
    public void onByteRead(int value) {
        // -1 ends a body that runs until close; in any other state the message is dropped.
        if (value == -1) {
            closeBuffer();
        } else if (step(value & 0xff)) {
            finish();
        }
    }

    @Override
    public void bufferData(byte[] buffer, int offset, int length) {
        if (length == -1) {
            closeBuffer();
            return;
        }
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            if (step(buffer[i] & 0xff)) {
                finish();
                // bytes of the next message go to the parser that replaced this one
                if (i + 1 < end) {
                    // The current parser differs from this one only if onMessageEnd installed a
                    // new one. Otherwise the DONE state here ignores the rest.
                    listener.getStreamBufferFormat().bufferData(buffer, i + 1, end - i - 1);
                }
                return;
            }
        }
    }

    @Override
    public void closeBuffer() {
        // Any other unfinished message ends without onMessageEnd.
        if (state == UNTIL_CLOSE) {
            finish();
        }
    }

    private void finish() {
        state = DONE;
        onMessageEnd(total);
    }

    /** Consumes one byte; true when it ends the message. */
    private boolean step(int b) {
        // Bytes after the end of the message are not counted.
        if (state == DONE) {
            return false;
        }
        total++;
        switch (state) {
            case BODY:
                // For Content-Length 3, the third body byte brings remaining to 0 and ends the
                // message.
                return --remaining == 0;
            case CHUNK_DATA:
                if (--remaining == 0) {
                    // The CRLF after the chunk data is then read as one line in CHUNK_END.
                    state = CHUNK_END;
                }
                return false;
            case UNTIL_CLOSE:
                return false;
            default:
                if (b == '\n') {
                    int len = line.length();
                    // A bare LF is also accepted as a line end; only one trailing CR is removed.
                    String text = len > 0 && line.charAt(len - 1) == '\r' ? line.substring(0, len - 1) : line.toString();
                    line.setLength(0);
                    return onLine(text);
                }
                // Bytes 0x80 and up pass and are appended as ISO-8859-1 chars; a TLS record's
                // first byte, 0x16, fails here.
                if ((b < 0x20 && b != '\r' && b != '\t') || b == 0x7f) {
                    throw new IllegalStateException("not HTTP: byte " + b);
                }
                line.append((char) b);
                return false;
        }
    }

    private boolean onLine(String text) {
        switch (state) {
            case CHUNK_SIZE:
                int semi = text.indexOf(';');
                // Chunk extensions after ';' are dropped. A size that is not hex throws
                // NumberFormatException, just as a bad head throws.
                long size = Long.parseLong((semi >= 0 ? text.substring(0, semi) : text).trim(), 16);
                if (size == 0) {
                    // The last chunk. Trailer lines follow, up to an empty line.
                    state = TRAILER;
                } else {
                    remaining = size;
                    state = CHUNK_DATA;
                }
                return false;
            case CHUNK_END:
                // The line's content is not checked.
                state = CHUNK_SIZE;
                return false;
            case TRAILER:
                // Trailer headers are not passed to onHeader.
                return text.isEmpty();
            default:
                break;
        }
        if (startLine) {
            startLine = false;
            onStartLine(text);
            return false;
        }
        if (!text.isEmpty()) {
            int colon = text.indexOf(':');
            // A colon at index 0 means an empty name, which is also rejected.
            if (colon <= 0) {
                throw new IllegalStateException("bad header: " + text);
            }
            String name = text.substring(0, colon).trim();
            String value = text.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                // A value that is not a number throws NumberFormatException.
                contentLength = Long.parseLong(value);
            } else if (name.equalsIgnoreCase("Transfer-Encoding") && value.toLowerCase().contains("chunked")) {
                chunked = true;
            }
            onHeader(name, value);
            return false;
        }
        // end of the head
        if (isInterim()) {
            // Resets for the next head. total keeps counting, so the bytes of the 1xx head become
            // part of the final message.
            startLine = true;
            contentLength = -1;
            chunked = false;
            return false;
        }
        if (!mayHaveBody()) {
            return true;
        }
        // Chunked framing wins when Content-Length is also set.
        if (chunked) {
            state = CHUNK_SIZE;
            return false;
        }
        if (contentLength > 0) {
            remaining = contentLength;
            state = BODY;
            return false;
        }
        // Content-Length 0, or no length where the message cannot run to close: the message ends
        // with its head.
        if (contentLength == 0 || !readsUntilClose()) {
            return true;
        }
        state = UNTIL_CLOSE;
        return false;
    }
}
