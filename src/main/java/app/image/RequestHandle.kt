package app.image

import java.util.concurrent.atomic.AtomicReference
import wj.u1_2

/** Holds a running image request job so it can be cancelled while it is still pending. */
class RequestHandle(
    requestJob: u1_2,
) {
    /**
     * Completion and cancel() may run on different threads, so the job is swapped atomically.
     */
    private val pendingJob = AtomicReference<u1_2?>(requestJob)

    init {
        // Forget the job once it completes
        requestJob.t { pendingJob.set(null) }
    }

    fun cancel() {
        // getAndSet cancels at most once, and cancel() does nothing after the job has completed.
        pendingJob.getAndSet(null)?.let { u1_2.a_2.a(it, null, 1, null) }
    }
}
