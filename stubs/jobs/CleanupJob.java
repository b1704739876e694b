// Stand-in for a job type of an Alibaba SDK's task scheduler (the SDK is not identified and not
// served on Maven), under the renamed package the repo's copy imports (app/tasks/*): a clean-up
// job.
package jobs;

public abstract class CleanupJob extends Jobs.Job {
}
