/*
 * The sampler thread and the main thread share two things: the volatile dispatchStart, which the
 * sampler reads without a lock, and the samples list, which both sides change only while holding
 * its monitor. dispatchBegin and dispatchEnd bracket one dispatch, and no samples are taken until
 * start has created the thread. stop interrupts the thread and throws away whatever was gathered
 * for a dispatch still running.
 */
package com.baidu.xray.agent.crab.block;

import android.content.Context;
import android.os.Looper;

import com.baidu.xray.agent.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Samples the main thread's stack while a main-looper dispatch runs. Every half threshold it
 * takes a sample if the current dispatch has run that long, so a dispatch past the threshold has
 * at least one. BlockMonitorHolder marks each dispatch and takes its samples when it ends.
 */
public class BlockCatchWatcher {
    /**
     * Caps the samples kept for one dispatch. On overflow the oldest sample is removed, so a very
     * long dispatch keeps only its latest 20 stacks.
     */
    private static final int MAX_SAMPLES = 20;
    private static BlockCatchWatcher instance;
    private final LinkedList<String> samples = new LinkedList<String>();
    private volatile boolean running = false;
    /**
     * Epoch milliseconds at which the current dispatch began, or 0 when none is running. The main
     * thread writes it and the sampler reads it outside the lock, which is why it is volatile.
     */
    private volatile long dispatchStart = 0;
    private Thread sampler;

    private BlockCatchWatcher() {
    }

    public static synchronized BlockCatchWatcher getInstance(Context context) {
        if (instance == null) {
            instance = new BlockCatchWatcher();
        }
        return instance;
    }

    /**
     * Synchronized together with stop so that only one sampler thread exists at a time. Calling
     * start again while it is running does nothing.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        sampler = new Thread(new Runnable() {
            @Override
            public void run() {
                sampleLoop();
            }
        }, "XrayBlockWatcher");
        sampler.setDaemon(true);
        sampler.start();
    }

    public synchronized void stop() {
        running = false;
        if (sampler != null) {
            sampler.interrupt();
            sampler = null;
        }
        // Resets dispatchStart to 0 and empties samples, so a sampler made by a later start sees
        // no dispatch until the next dispatchBegin.
        dispatchEnd();
    }

    void dispatchBegin(long startTime) {
        // The list is cleared and the new start is set in one locked step, so a stack from the
        // previous dispatch cannot be added to this one's list.
        synchronized (samples) {
            samples.clear();
            dispatchStart = startTime;
        }
    }

    List<String> dispatchEnd() {
        synchronized (samples) {
            dispatchStart = 0;
            List<String> taken = new ArrayList<String>(samples);
            samples.clear();
            return taken;
        }
    }

    private void sampleLoop() {
        try {
            while (running) {
                // Read on every round, so a new BlockThreshold.threshold takes effect at the next
                // sleep. With 2000 the sampler wakes every 1000 ms.
                long interval = BlockThreshold.threshold / 2;
                Thread.sleep(interval);
                long start = dispatchStart;
                // Only a dispatch that has already run one interval is sampled. With threshold
                // 2000, a dispatch begun 400 ms before the wake-up is skipped, then sampled on the
                // next round at 1400 ms.
                if (start > 0 && System.currentTimeMillis() - start >= interval) {
                    String stack = getMainThreadStack();
                    synchronized (samples) {
                        // The stack was captured outside the lock. If another dispatch began in
                        // the meantime, or the dispatch ended, the stack is dropped instead of
                        // being filed under the wrong dispatch.
                        if (dispatchStart == start) {
                            samples.add(stack);
                            if (samples.size() > MAX_SAMPLES) {
                                samples.removeFirst();
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Logger.debug("Block watcher stopped.");
        }
    }

    private static String getMainThreadStack() {
        StringBuilder sb = new StringBuilder();
        // Each sample opens with its capture time in epoch ms, followed by one "\tat" line per
        // frame.
        sb.append(System.currentTimeMillis()).append('\n');
        for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
            sb.append("\tat ").append(element).append('\n');
        }
        return sb.toString();
    }
}
