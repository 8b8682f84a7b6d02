/*
 * Creates threads named QAPM_, the given name, a dash and a counter from 1, so the first
 * HarvestTimer thread is QAPM_HarvestTimer-1. Threads join the security manager's thread group or
 * else the creating thread's group, and each is forced to non-daemon and normal priority, whatever
 * it inherited.
 */
package com.baidu.xray.agent.harvest;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    final AtomicInteger threadCount = new AtomicInteger(1);
    final ThreadGroup threadGroup;
    final String namePrefix;

    public NamedThreadFactory(String name) {
        SecurityManager s = System.getSecurityManager();
        threadGroup = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = "QAPM_" + name + "-";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // A stack size of 0 tells Thread to ignore the parameter.
        Thread thread = new Thread(threadGroup, runnable, namePrefix + threadCount.getAndIncrement(), 0);
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}
