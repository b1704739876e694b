/*
 * Scheduled job that, when run, hands a PrimaryTaskRunnable to the scheduler's executor only if
 * the primary queue is non-empty.
 */
package app.tasks;

import jobs.Jobs;

class PrimaryTask extends Jobs.Job {
    final TaskScheduler scheduler;

    PrimaryTask(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public String getId() {
        return "100888";
    }

    @Override
    public void run() {
        if (scheduler.primaryQueueSize() > 0) {
            scheduler.executor.execute(new PrimaryTaskRunnable(this));
        }
    }
}
