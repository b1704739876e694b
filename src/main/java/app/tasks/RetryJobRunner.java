/*
 * Runnable wrapper whose run calls the held RetryJob's run; the scheduler is stored alongside it.
 */
package app.tasks;

import jobs.RetryJob;

class RetryJobRunner implements Runnable {
    final TaskScheduler scheduler;
    final RetryJob job;

    RetryJobRunner(TaskScheduler scheduler, RetryJob job) {
        this.scheduler = scheduler;
        this.job = job;
    }

    @Override
    public void run() {
        job.run();
    }
}
