/*
 * Enumerates the serializable states a generation job can report.
 */
package music.create

import kotlinx.serialization.Serializable

@Serializable
enum class GenerationJobStatus {
    Queued,
    Generating,
    Uploading,
    Succeeded,
    Failed,
    Cancelled,
}
