// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the SDK's thread
// pools (scheduled tasks, detect tasks), on one scheduled executor. Only the members the repo's
// copies of networksdk internals (anet/*, talravan/ProbeReporter) use.
package anet.channel.thread;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolExecutorFactory {
    private static final ScheduledThreadPoolExecutor SCHEDULED = new ScheduledThreadPoolExecutor(2);

    static {
        SCHEDULED.setRemoveOnCancelPolicy(true);
    }

    private ThreadPoolExecutorFactory() {
    }

    public static Future<?> submitScheduledTask(Runnable task) {
        return SCHEDULED.submit(task);
    }

    public static Future<?> submitScheduledTask(Runnable task, long delay, TimeUnit unit) {
        return SCHEDULED.schedule(task, delay, unit);
    }

    public static void removeScheduleTask(Runnable task) {
        SCHEDULED.remove(task);
    }

    public static Future<?> submitDetectTask(Runnable task) {
        return SCHEDULED.submit(task);
    }

    public static Future<?> submitDetectTask(Runnable task, long delay, TimeUnit unit) {
        return SCHEDULED.schedule(task, delay, unit);
    }
}
