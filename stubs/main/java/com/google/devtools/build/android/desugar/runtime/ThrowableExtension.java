/*
 * Stand-in for the desugar runtime's ThrowableExtension, which Android's desugaring tool adds to an
 * app and which no Maven repository serves. Only the member that this library calls is here.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
