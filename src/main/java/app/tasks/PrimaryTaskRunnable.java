package app.tasks;

/**
 * Runs the primary queue's work, oldest first, until the queue is empty.
 */
class PrimaryTaskRunnable implements Runnable {
    final PrimaryTask task;

    PrimaryTaskRunnable(PrimaryTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Runnable work;
        while ((work = task.scheduler.pollPrimary()) != null) {
            work.run();
        }
    }
}
