package com.baidu.xray.agent.socket;

/**
 * Checked failure of a reflective hook step (a field or method of the platform that cannot be
 * found or reached).
 */
public class HookException extends Exception {

    /**
     * Used where a lookup fails on its own, with no underlying exception to carry.
     */
    public HookException(String message) {
        super(message);
    }

    public HookException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString(), so no text of its own is needed.
     */
    public HookException(Throwable cause) {
        super(cause);
    }
}
