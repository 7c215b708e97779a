/*
 * Holds two shared cached thread pools, which create threads on demand and reuse idle ones.
 * execute submits work to namedExecutor, whose threads are named Background_thread_1,
 * Background_thread_2 and so on; defaultExecutor takes its threads from BackgroundThreadFactory.
 */
package com.velrino.VPN.utils;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.BackgroundThreadFactory;

public abstract class ExecUtils {
    public static final ExecutorService namedExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        // Atomic because pool threads may be created concurrently; addAndGet(1) makes the first
        // name end in 1.
        final AtomicInteger threadCounter = new AtomicInteger();
        public Thread newThread(final Runnable runnable) {
            final Thread ret = new Thread(runnable);
            ret.setName(String.format(Locale.US, "Background_thread_%d", threadCounter.addAndGet(1)));
            return ret;
        }
    });

    public static final ExecutorService defaultExecutor = Executors.newCachedThreadPool(
        new BackgroundThreadFactory());

    public static void execute(Runnable command) {
        namedExecutor.submit(command);
    }
}
