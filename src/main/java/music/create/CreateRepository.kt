package music.create

import app.share.result.Result2

/**
 * Submits song generations and reads their progress back as [CreateJob]s.
 */
interface CreateRepository {
    /** Submits [submission] and returns the queued job. */
    suspend fun create(submission: CreateSubmission): Result2<CreateJob>

    /** Reads the current state of the generation [generationId]. */
    suspend fun getJob(generationId: String): Result2<CreateJob>
}
