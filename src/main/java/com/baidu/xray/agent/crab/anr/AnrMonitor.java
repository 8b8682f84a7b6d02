package com.baidu.xray.agent.crab.anr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.xray.agent.crab.CrabConfig;
import com.baidu.xray.agent.crab.CrabUtils;
import com.baidu.xray.agent.crab.CrashReporter;
import com.baidu.xray.agent.crab.OnAnrCrashListener;
import com.baidu.xray.agent.util.Logger;

/**
 * The ANR watch thread. While CrabConfig.isAnrWatchEnabled(), it posts a tick to the main looper
 * and sleeps timeout ms; a tick that has not run by then is an ANR: the main thread's stack is
 * recorded (within the daily ANR limit) and the OnAnrCrashListener is told. It then waits for the
 * main thread to run the tick before watching again. Clearing the flag ends run(); run() can be
 * started again (XraySDK.resumeAnrWatchThread runs it on a new Thread), one run at a time.
 */
public class AnrMonitor extends Thread {
    /**
     * Milliseconds the main looper may take to run a tick.
     */
    public static int timeout = 5000;
    /**
     * Poll step while waiting for a stuck main thread to run the tick.
     */
    private static final long RECOVER_CHECK_MS = 100;
    private static AnrMonitor watchThread;

    /**
     * Ticks always go to the main looper, whichever thread runs the watch.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held for a whole run(), so a second Thread started on this object waits instead of watching
     * alongside.
     */
    private final Object runLock = new Object();
    /**
     * Set by the main thread in tick and read by the watch thread; volatile so the write is seen.
     */
    private volatile boolean ticked = false;
    private volatile boolean watching = false;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticked = true;
        }
    };

    private AnrMonitor() {
        super("XrayAnrWatch");
        // Daemon, so the watch thread never keeps the process alive on its own.
        setDaemon(true);
    }

    /**
     * Starts the watch thread; when it exists but its run() has ended, runs it again.
     */
    public static synchronized void init(Context context) {
        // watching is true only inside run(), so an init during a run only logs.
        if (watchThread == null) {
            watchThread = new AnrMonitor();
            watchThread.start();
        } else if (!watchThread.watching) {
            // The same Runnable on a new Thread, since a Thread object cannot be started twice.
            new Thread(watchThread).start();
        } else {
            Logger.warn("ANR watch thread is running.");
        }
    }

    public static Thread getWatchThread() {
        return watchThread;
    }

    @Override
    public void run() {
        synchronized (runLock) {
            watching = true;
            CrabConfig config = CrabUtils.getCrabConfig();
            try {
                while (config.isAnrWatchEnabled()) {
                    // Reset before posting, so only this round's tick can set it.
                    ticked = false;
                    mainHandler.post(tick);
                    // Sleeps the full timeout even if the tick runs early, so there is at most one
                    // check per timeout.
                    Thread.sleep(timeout);
                    // Also skips when watching was turned off during the sleep, so a disable is
                    // never recorded as an ANR.
                    if (ticked || !config.isAnrWatchEnabled()) {
                        continue;
                    }
                    // Taken while the main thread is still stuck, so the stack shows where it
                    // waits.
                    String stack = getMainThreadStack();
                    Logger.warn("ANR: the main thread did not answer in " + timeout + " ms\n" + stack);
                    CrashReporter.recordAnr(stack);
                    OnAnrCrashListener listener = config.getOnAnrCrashListener();
                    if (listener != null) {
                        listener.onAnrCrash(stack);
                    }
                    // One long hang gives one record, not one per timeout: the next round starts
                    // only after the tick has run.
                    while (!ticked && config.isAnrWatchEnabled()) {
                        Thread.sleep(RECOVER_CHECK_MS);
                    }
                }
            } catch (InterruptedException e) {
                Logger.warn("ANR watch thread interrupted");
            } catch (Exception e) {
                Logger.logException("ANR watch thread error", e);
            }
            // Drops a tick still queued on the main looper.
            mainHandler.removeCallbacks(tick);
            watching = false;
            Logger.debug("ANR watch thread paused.");
        }
    }

    /**
     * Thread name and state, then one "\tat" line per frame.
     */
    private static String getMainThreadStack() {
        StringBuilder sb = new StringBuilder();
        Thread main = Looper.getMainLooper().getThread();
        sb.append(main.getName()).append(" (").append(main.getState()).append(")\n");
        for (StackTraceElement element : main.getStackTrace()) {
            sb.append("\tat ").append(element).append('\n');
        }
        return sb.toString();
    }
}
