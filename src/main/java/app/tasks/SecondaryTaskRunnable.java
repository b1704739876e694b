package app.tasks;

/**
 * Runs the secondary queue's work, oldest first, until the queue is empty.
 */
class SecondaryTaskRunnable implements Runnable {
    final SecondaryTask task;

    SecondaryTaskRunnable(SecondaryTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Runnable work;
        while ((work = task.scheduler.pollSecondary()) != null) {
            work.run();
        }
    }
}
