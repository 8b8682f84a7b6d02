package com.baidu.xray.agent.socket;

/**
 * Unchecked wrapper for failures inside the socket and SSL wrappers, thrown where the overridden
 * method declares no checked exception.
 */
public class SslWrapException extends RuntimeException {

    /**
     * For failures that have no underlying exception to wrap.
     */
    public SslWrapException(String message) {
        super(message);
    }

    public SslWrapException(Throwable cause) {
        super(cause);
    }
}
