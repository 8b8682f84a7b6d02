package com.baidu.xray.agent.socket;

/**
 * Assertion
 */
public final class Assertions {

    /**
     * A global public switch; while false, both checks do nothing.
     */
    public static boolean enabled = true;

    /**
     * Assert not null
     * @param obj The object will be determined whether it is null
     */
    public static void assertNotNull(Object obj) {
        if (enabled && obj == null) {
            // Throws Error rather than Exception, so catch (Exception) blocks do not swallow it.
            throw new Error("Not null assertion failed");
        }
    }

    /**
     * Assert true
     * @param expect The expected value
     */
    public static void assertTrue(boolean expect) {
        if (enabled && !expect) {
            throw new Error("Assertion failed");
        }
    }
}
