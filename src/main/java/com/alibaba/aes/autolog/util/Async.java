/*
 * Runs work on the main thread or on one of two static background pools shared by every caller for
 * the life of the process. UI work goes through a Handler on the main Looper, which also allows
 * delayed posting and removing a pending Runnable; background work goes to a CPU pool or a fixed
 * IO pool and returns a Future. Both pools create named, non-daemon, normal-priority threads
 * through MThreadFactory.
 */
package com.alibaba.aes.autolog.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Async {

    private static final String TAG = "Async";
    private static final int KEEP_ALIVE_SECONDS = 60;
    private static final int NUM_CPU_BOUND_THREADS = Runtime.getRuntime().availableProcessors();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * With one core thread and an unbounded queue, ThreadPoolExecutor grows past its core size
     * only when the queue refuses a task, so queued tasks here run in order on that single thread.
     */
    private static final ExecutorService CPU_BOUND_EXECUTOR = new ThreadPoolExecutor(1, NUM_CPU_BOUND_THREADS + 1,
            KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new MThreadFactory("main"));
    private static final ExecutorService IO_BOUND_EXECUTOR = Executors.newFixedThreadPool(
            NUM_CPU_BOUND_THREADS * 2, new MThreadFactory("io"));

    private Async() {
    }

    public static void removeUiRunnable(Runnable runnable) {
        MAIN_HANDLER.removeCallbacks(runnable);
    }

    public static boolean runDelayedOnUiThread(Runnable runnable, long delayMillis) {
        return MAIN_HANDLER.postDelayed(runnable, delayMillis);
    }

    public static <T> Future<T> runOnBgThread(Callable<T> callable) {
        return CPU_BOUND_EXECUTOR.submit(callable);
    }

    public static <T> Future<T> runOnIoThread(Callable<T> callable) {
        return IO_BOUND_EXECUTOR.submit(callable);
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable completes before this returns; from any other thread it
        // is queued to run later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    public static Future<?> runOnBgThread(Runnable runnable) {
        return CPU_BOUND_EXECUTOR.submit(runnable);
    }

    public static Future<?> runOnIoThread(Runnable runnable) {
        return IO_BOUND_EXECUTOR.submit(runnable);
    }

    private static class MThreadFactory implements ThreadFactory {
        private final AtomicInteger mNumber = new AtomicInteger(1);
        private final ThreadGroup mGroup;
        private final String mPrefix;

        MThreadFactory(String poolName) {
            SecurityManager s = System.getSecurityManager();
            mGroup = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            mPrefix = "pool-mmaster-" + poolName + "-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered per factory, such as pool-mmaster-io-1 and pool-mmaster-io-2;
            // daemon status and priority inherited from the creating thread are reset to
            // non-daemon and normal priority.
            Thread t = new Thread(mGroup, r, mPrefix + mNumber.getAndIncrement(), 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }
}
