package com.baidu.xray.agent.socket.parser;

/**
 * The parser used once parsing is off: ignores everything.
 */
public class StreamBufferNull extends StreamBufferFormat {
    /**
     * It holds no state, so one shared instance serves every stream.
     */
    public static final StreamBufferNull INSTANCE = new StreamBufferNull();

    private StreamBufferNull() {
    }

    @Override
    public void onByteRead(int value) {
    }

    @Override
    public void bufferData(byte[] buffer, int offset, int length) {
    }

    @Override
    public void closeBuffer() {
    }
}
