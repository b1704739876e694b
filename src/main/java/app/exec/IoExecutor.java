/*
 * Shared executor for I/O work, reached through getInstance. One fixed-size pool is built once.
 * Threads are created on demand up to about five per processor, extra tasks queue without limit,
 * rejected tasks are only logged, and idle threads end after 30 seconds.
 */
package app.exec;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description 可以提交一些io操作
 */
public class IoExecutor implements Executor {
    private final ThreadPoolExecutor executor;

    public static IoExecutor getInstance() {
        return IoExecutor.InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that happen once.
     */
    private abstract static class InstanceHolder {
        private static IoExecutor INSTANCE = new IoExecutor();
    }

    private IoExecutor() {
        // 最大线程数约为CPU核数的5倍
        double percentage = 0.19999999999999996;
        // Example: with 4 processors, 4 / 0.19999999999999996 is just above 20, so the cast on the
        // next line gives 20 threads.
        double e = Runtime.getRuntime().availableProcessors() / percentage;
        int core = (int) e;
        if (core < 0) {
            core = 5 * 2;
        }
        // Core and maximum sizes are equal, so with an unbounded queue the pool never grows past
        // core. New threads start per task until core is reached, and after that tasks wait.
        int maximumPoolSize = core;
        long keepAliveTime = 30;
        TimeUnit unit = TimeUnit.SECONDS;
        // Tasks beyond the running threads wait in this queue until a thread is free.
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

        ThreadFactory threadFactory = new ThreadFactory() {
            private AtomicInteger counter = new AtomicInteger(0);

            @Override
            public Thread newThread(@NonNull Runnable r) {
                // Resetting at Integer.MAX_VALUE keeps getAndIncrement from wrapping into negative
                // numbers. Names run IOTask#0, IOTask#1, and so on.
                if (counter.get() == Integer.MAX_VALUE) {
                    counter.set(0);
                }
                return new Thread(r, "IOTask#" + counter.getAndIncrement());
            }
        };

        // The handler only logs, so a rejected task is dropped without an exception reaching the
        // caller.
        RejectedExecutionHandler rejectedExecutionHandler = (r, executor) -> logRejected(r, executor);

        // Core threads may time out, so every idle thread ends after 30 seconds.
        executor = new ThreadPoolExecutor(
                maximumPoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, rejectedExecutionHandler);
        executor.allowCoreThreadTimeOut(true);
    }

    private static void logRejected(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        Log.e("IOExecutorUtils", "Exceeded ThreadPoolExecutor pool size");
    }

    @Override
    public void execute(@NonNull Runnable command) {
        executor.execute(command);
    }

}
