/*
 * Serializable, read-only snapshot of one generation job: prompt, status, progress, result,
 * tracks, error, timestamps and submit mode.
 */
package music.create

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.create.CreateJob")
data class CreateJob(
    val jobId: String,
    val prompt: String,
    val status: GenerationJobStatus,
    val progress: Float = 0F,
    val resultUrl: String? = null,
    val tracks: List<CreateTrack> = emptyList(),
    val errorMessage: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val submitMode: GenerationSubmitMode = GenerationSubmitMode.Standard,
) {
    /**
     * True only for Succeeded, Failed or Cancelled; every other status gives false.
     */
    val isFinished: Boolean
        get() = status == GenerationJobStatus.Succeeded ||
            status == GenerationJobStatus.Failed ||
            status == GenerationJobStatus.Cancelled
}
