/*
 * Scheduled job that, when run, hands a SecondaryTaskRunnable to the scheduler's executor only if
 * the secondary queue is non-empty.
 */
package app.tasks;

import jobs.Jobs;

class SecondaryTask extends Jobs.Job {
    final TaskScheduler scheduler;

    SecondaryTask(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public String getId() {
        return "100889";
    }

    @Override
    public void run() {
        if (scheduler.secondaryQueueSize() > 0) {
            scheduler.executor.execute(new SecondaryTaskRunnable(this));
        }
    }
}
