// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): the strategy (AMDC)
// worker pool. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.strategy.utils;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AmdcThreadPoolExecutor {
    private static final ScheduledThreadPoolExecutor POOL = new ScheduledThreadPoolExecutor(1);

    private AmdcThreadPoolExecutor() {
    }

    public static Future<?> submitTask(Runnable task) {
        return POOL.submit(task);
    }

    public static Future<?> scheduleTask(Runnable task, long delayMillis) {
        return POOL.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
