package app.image

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

/** Holds a running image request job so it can be cancelled while it is still pending. */
class RequestHandle(
    requestJob: Job,
) {
    /**
     * Completion and cancel() may run on different threads, so the job is swapped atomically.
     */
    private val pendingJob = AtomicReference<Job?>(requestJob)

    init {
        // Forget the job once it completes
        requestJob.invokeOnCompletion { pendingJob.set(null) }
    }

    fun cancel() {
        // getAndSet cancels at most once, and cancel() does nothing after the job has completed.
        pendingJob.getAndSet(null)?.let { it.cancel() }
    }
}
