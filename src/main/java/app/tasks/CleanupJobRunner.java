/*
 * Runnable wrapper whose run simply calls the held CleanupJob's run; the scheduler is stored
 * alongside it.
 */
package app.tasks;

import jobs.CleanupJob;

class CleanupJobRunner implements Runnable {
    final TaskScheduler scheduler;
    final CleanupJob job;

    CleanupJobRunner(TaskScheduler scheduler, CleanupJob job) {
        this.scheduler = scheduler;
        this.job = job;
    }

    @Override
    public void run() {
        job.run();
    }
}
