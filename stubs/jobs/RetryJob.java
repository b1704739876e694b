// Stand-in for a job type of an Alibaba SDK's task scheduler (the SDK is not identified and not
// served on Maven), under the renamed package the repo's copy imports (app/tasks/*): a job run
// again after a failure.
package jobs;

public abstract class RetryJob extends Jobs.Job {
}
