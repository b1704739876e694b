// Stand-in for the job types of an Alibaba SDK's task scheduler (the SDK is not identified and not
// served on Maven), under the renamed package the repo's copy imports (app/tasks/*): a job is a
// runnable with an id.
package jobs;

public final class Jobs {
    private Jobs() {
    }

    public abstract static class Job implements Runnable {
        public abstract String getId();

        @Override
        public abstract void run();
    }
}
