package com.baidu.xray.agent.crab.crash;

import android.content.Context;
import android.os.Process;

import com.baidu.xray.agent.crab.CrashReporter;
import com.baidu.xray.agent.util.Logger;

/**
 * The default UncaughtExceptionHandler of the process: records the crash through CrashReporter,
 * then hands it on to the handler that was installed before (on Android the one that ends the
 * process). With no earlier handler it ends the process itself.
 */
public class CrashHandlerHolder implements Thread.UncaughtExceptionHandler {
    private static CrashHandlerHolder instance;
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandlerHolder() {
    }

    public static synchronized CrashHandlerHolder getInstance() {
        if (instance == null) {
            instance = new CrashHandlerHolder();
        }
        return instance;
    }

    /**
     * Installs this handler once; a second init leaves it as it is.
     */
    public synchronized void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second init would make previousHandler this handler, and
        // uncaughtException would call itself forever.
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
            Logger.debug("Java crash handler is installed.");
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failure while recording must not stop the hand-off, so it is only logged.
        try {
            CrashReporter.handleUncaughtCrash(thread, ex);
        } catch (Throwable t) {
            Logger.logException("record crash error", t);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        } else {
            // Exit code 10 is reached only if killProcess returns.
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
