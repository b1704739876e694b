/*
 * Single-thread executor: tasks run one at a time, in submission order, on a thread named
 * "ResponseTask". The unbounded queue holds the rest, and a rejected task is only logged.
 */
package app.exec;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @Description 响应Executor， 单线程
 */
public class ResponseExecutor implements Executor {
    private final ThreadPoolExecutor executor;

    public static ResponseExecutor getInstance() {
        return ResponseExecutor.InstanceHolder.INSTANCE;
    }

    /**
     * INSTANCE is built on the first getInstance call, and JVM class initialization makes that
     * happen once.
     */
    private abstract static class InstanceHolder {
        private static ResponseExecutor INSTANCE = new ResponseExecutor();
    }

    private ResponseExecutor() {
        int corePoolSize = 1;
        int maximumPoolSize = corePoolSize;
        // Core threads do not time out here, so this keep-alive has no effect and the one thread
        // stays alive once started.
        long keepAliveTime = 0;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

        // Every thread gets the same name. If a task throws and the pool replaces its worker, the
        // new one is also called "ResponseTask".
        ThreadFactory threadFactory = r -> newThread(r);

        // Logging replaces the default exception, so a rejected task is silently dropped apart
        // from the log line.
        RejectedExecutionHandler handler = (r, executor) -> logRejected(r, executor);
        executor = new ThreadPoolExecutor(
                corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    private static Thread newThread(Runnable r) {
        return new Thread(r, "ResponseTask");
    }

    private static void logRejected(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        Log.e("ResponseExecutorUtils", "Exceeded ThreadPoolExecutor error");
    }

    @Override
    public void execute(@NonNull Runnable command) {
        executor.execute(command);
    }
}
