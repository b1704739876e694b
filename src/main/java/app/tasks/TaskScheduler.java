package app.tasks;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Two queues of work, primary and secondary, run on one executor. PrimaryTask and SecondaryTask
 * hand a queue to the executor only while it holds work; their runnables then drain it.
 */
class TaskScheduler {
    final Executor executor;
    private final Queue<Runnable> primaryQueue = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> secondaryQueue = new ConcurrentLinkedQueue<>();

    TaskScheduler(Executor executor) {
        this.executor = executor;
    }

    int primaryQueueSize() {
        return primaryQueue.size();
    }

    int secondaryQueueSize() {
        return secondaryQueue.size();
    }

    Runnable pollPrimary() {
        return primaryQueue.poll();
    }

    Runnable pollSecondary() {
        return secondaryQueue.poll();
    }
}
