// Stand-in for the AES autolog SDK's task executor (com.alibaba.aes.utils.TaskExecutor; the SDK is
// not served on Maven): one shared scheduled thread for periodic work.
package com.alibaba.aes.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Cancels the previous schedule, if any is still running, and runs task every period ms
     * after initialDelay ms.
     */
    public ScheduledFuture scheduleAtFixedRate(ScheduledFuture previous, Runnable task, long initialDelay, long period) {
        if (previous != null && !previous.isDone()) {
            previous.cancel(true);
        }
        return scheduler.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
    }
}
