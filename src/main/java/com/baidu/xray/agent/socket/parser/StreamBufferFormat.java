package com.baidu.xray.agent.socket.parser;

/**
 * A parser fed with the bytes that pass through a monitored stream.
 */
public abstract class StreamBufferFormat {

    /**
     * One byte, or -1 at end of stream.
     */
    public abstract void onByteRead(int value);

    /**
     * A run of bytes; a length of -1 means end of stream.
     */
    public abstract void bufferData(byte[] buffer, int offset, int length);

    /**
     * The stream is being closed.
     */
    public abstract void closeBuffer();
}
