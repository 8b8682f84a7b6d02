/*
 * Looper calls println on the main thread before and after every message, so dispatchStart is only
 * touched from that thread and needs no lock. At each edge the printer tells BlockCatchWatcher,
 * and at the end it collects that dispatch's stacks. start installs the printer, and stop removes
 * it and forgets any dispatch in progress.
 */
package com.baidu.xray.agent.crab.block;

import android.content.Context;
import android.os.Looper;
import android.util.Printer;

import com.baidu.xray.agent.crab.CrashReporter;
import com.baidu.xray.agent.harvest.NamedThreadFactory;
import com.baidu.xray.agent.util.Logger;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Times each main-looper dispatch through the looper's message logging (">>>>> Dispatching" and
 * "<<<<< Finished" lines). While one runs, BlockCatchWatcher samples the main thread's stack; a
 * dispatch longer than BlockThreshold.threshold becomes a block report, written off the main
 * thread.
 */
public class BlockMonitorHolder implements Printer {
    private static BlockMonitorHolder instance;
    private final Context context;
    /**
     * A single thread, so block reports are written one at a time, in order, and never on the main
     * looper.
     */
    private final ExecutorService recordExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("BlockRecord"));
    private volatile boolean started = false;
    /**
     * Epoch ms of the dispatch being timed, with 0 meaning none. println sets it and resets it,
     * and stop clears it.
     */
    private long dispatchStart = 0;

    private BlockMonitorHolder(Context context) {
        this.context = context;
    }

    public static synchronized BlockMonitorHolder getInstance(Context context) {
        if (instance == null) {
            instance = new BlockMonitorHolder(context);
        }
        return instance;
    }

    public static BlockMonitorHolder peekInstance() {
        return instance;
    }

    public void start() {
        started = true;
        Looper.getMainLooper().setMessageLogging(this);
    }

    public void stop() {
        started = false;
        Looper.getMainLooper().setMessageLogging(null);
        dispatchStart = 0;
        Logger.debug("Block Monitor is stopped.");
    }

    @Override
    public void println(String x) {
        // Once started is false, calls are ignored, even if this printer is still attached to the
        // looper.
        if (!started || x == null) {
            return;
        }
        BlockCatchWatcher watcher = BlockCatchWatcher.getInstance(context);
        if (x.startsWith(">>>>>")) {
            dispatchStart = System.currentTimeMillis();
            watcher.dispatchBegin(dispatchStart);
        } else if (x.startsWith("<<<<<") && dispatchStart > 0) {
            // Copied into finals for the task on recordExecutor, because dispatchStart is reset a
            // few lines below.
            final long start = dispatchStart;
            final long cost = System.currentTimeMillis() - start;
            // The stacks are taken on every finished dispatch, even a short one, so the watcher's
            // list is emptied before the next dispatch begins.
            final List<String> stacks = watcher.dispatchEnd();
            dispatchStart = 0;
            // The test is strictly greater than. With threshold 2000, a 2000 ms dispatch is not
            // reported but a 2001 ms one is.
            if (cost > BlockThreshold.threshold) {
                Logger.warn("Block: a main-thread dispatch took " + cost + " ms");
                recordExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        CrashReporter.recordBlock(start, cost, stacks);
                    }
                });
            }
        }
    }
}
