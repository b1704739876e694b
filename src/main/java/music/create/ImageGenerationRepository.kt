/*
 * Submits generation requests through the API, turns each returned handle into a local job, and
 * keeps every known job in an in-memory map keyed by generation id. create normalizes the request,
 * looks up a model version id only when no template is set, and filters the reference audio before
 * it calls the API and stores a queued job. getJob fetches fresh details and merges them into the
 * stored job through refreshGeneration. If the server answers without a matching detail, getJob
 * returns the stored copy instead. All map reads and writes happen under the mutex, so concurrent
 * polling and creation cannot interleave on the map.
 */
package music.create

import clock.AppClock
import clock.SystemClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.playback2.TimelineSearch
import app.share.result.AppError
import app.share.result.Result2
import java.util.Locale

class ImageGenerationRepository(
    private val generationApi: GenerationApi,
    private val clock: AppClock = SystemClock,
    private val modelId: String? = null,
    private val configuredModelVersion: () -> String = { "" },
) : CreateRepository {
    // Guards generations. It is held only around map access and never across an API call.
    private val mutex = Mutex()
    // Entries are added or replaced by create and refreshGeneration and are never removed.
    private val generations = linkedMapOf<String, CreateJob>()

    override suspend fun create(submission: CreateSubmission): Result2<CreateJob> {
        val request = submission.request.normalize()
        val useTemplate = !request.playTemplateBizId.isNullOrBlank()
        // With a template set, the version lookup and its API call are skipped entirely. A null
        // normalized version also skips them.
        val targetVersion = if (useTemplate) null else VersionMatcher.normalizeVersion(configuredModelVersion())
        val targetVersionId = if (targetVersion != null) {
            val versions = when (val result = generationApi.getModelVersions()) {
                is Result2.Failure -> return result
                is Result2.Success -> result.value
            }
            // This id is used only when the request carries no modelVersionId of its own.
            VersionMatcher.findVersionId(targetVersion, versions)
        } else {
            null
        }
        // Each reference keeps exactly one identifier, and references with neither identifier are
        // dropped. Example: songId "s1" with mediaId "m1" becomes songId "s1" with mediaId null.
        val references = request.refAudios.mapNotNull { reference ->
            when {
                !reference.songId.isNullOrBlank() -> reference.copy(mediaId = null)
                !reference.mediaId.isNullOrBlank() -> reference.copy(songId = null)
                else -> null
            }
        }
        // Blank optional strings become null before sending. The prompt is trimmed here, but the
        // job below stores the untrimmed prompt.
        val handle = when (
            val result = generationApi.createGeneration(
                prompt = request.prompt.trim(),
                model = modelId,
                batchSize = request.batchSize,
                title = request.title?.ifBlank { null },
                lyrics = request.lyrics,
                style = request.style?.ifBlank { null },
                negativeTags = request.negativeTags?.ifBlank { null },
                instrumental = request.instrumental,
                vocalGender = request.vocalGender?.ifBlank { null },
                source = request.source,
                sourceSongId = request.sourceSongId?.ifBlank { null },
                refAudios = references,
                // The version the account picked in the composer, else the configured one.
                versionId = (request.modelVersionId ?: targetVersionId)?.ifBlank { null },
                configEnv = request.playTemplateBizId?.ifBlank { null },
                mode = submission.mode,
            )
        ) {
            is Result2.Failure -> return result
            is Result2.Success -> result.value
        }
        val timestamp = clock.now()
        // Every returned song id starts as a Submitted track, so the job lists its tracks before
        // the first poll.
        val job = CreateJob(
            jobId = handle.generationId,
            prompt = request.prompt,
            status = GenerationJobStatus.Queued,
            tracks = handle.songIds.map { id ->
                CreateTrack(id = id, songStatus = GenerationSongStatus.Submitted, rawStatus = "SUBMITTED")
            },
            createdAt = timestamp,
            updatedAt = timestamp,
            submitMode = submission.mode,
        )
        mutex.withLock { generations[job.jobId] = job }
        return Result2.Success(job)
    }

    override suspend fun getJob(generationId: String): Result2<CreateJob> {
        // An API failure is returned directly, without falling back to the stored job.
        val details = when (val result = generationApi.batchGetGenerations(listOf(generationId))) {
            is Result2.Failure -> return result
            is Result2.Success -> result.value
        }
        val detail = details.firstOrNull { it.generationId == generationId }
        if (detail != null) return Result2.Success(refreshGeneration(generationId, detail))
        // Reached only when the call succeeded but returned no detail with this id.
        return mutex.withLock { generations[generationId] }
            ?.let { Result2.Success(it) }
            ?: Result2.Failure(AppError.ApiBusiness("create.job.not_found", "Generation not found"))
    }

    // Builds the new job from the stored one and the server detail, then saves it while still
    // under the lock. Read and write happen in one locked block, so two concurrent refreshes
    // cannot lose each other's tracks.
    private suspend fun refreshGeneration(generationId: String, detail: GenerationDetailDomain): CreateJob {
        val timestamp = clock.now()
        return mutex.withLock {
            val previous = generations[generationId]
            val settled = detail.resolveStatus.isFinished
            val incomingById = detail.songs.map { it.toTrack(suppressStream = settled) }.associateBy { it.id }
            val previousTracks = previous?.tracks.orEmpty()
            // Previous tracks keep their order. A previous track missing from the new detail stays
            // unchanged.
            val merged = previousTracks.map { previousTrack -> incomingById[previousTrack.id]?.mergeWithPrevious(previousTrack) ?: previousTrack }
            // Songs the job has not seen before go after the existing tracks, in server order.
            val appended = detail.songs.map { it.toTrack(suppressStream = settled) }.filter { track -> previousTracks.none { it.id == track.id } }
            // Once the generation is finished, non-terminal tracks are dropped and every stream
            // url is cleared.
            val released = (merged + appended).let { current ->
                if (settled) current.filter { it.songStatus.isTerminal() }.map { it.copy(streamUrl = null) } else current
            }
            val readyCount = released.count { it.hasAudio }
            val status = detail.status.toGenerationStatus(
                hasAudio = readyCount > 0,
                hasIncompleteTrack = released.any { !it.songStatus.isTerminal() },
            )
            val progress = detail.calculateProgress(readyCount)
            val resultAudio = released.firstOrNull { it.hasAudio }?.audioUrl
            // For a generation this instance never created, a placeholder with an empty prompt
            // becomes the base.
            val base = previous ?: CreateJob(
                jobId = generationId,
                prompt = "",
                status = GenerationJobStatus.Queued,
                createdAt = timestamp,
                updatedAt = timestamp,
            )
            base.copy(
                status = status,
                progress = progress,
                resultUrl = resultAudio ?: previous?.resultUrl,
                tracks = released,
                errorMessage = previous?.errorMessage,
                updatedAt = timestamp,
                submitMode = previous?.submitMode ?: detail.submitMode ?: GenerationSubmitMode.Standard,
            ).also { generations[generationId] = it }
        }
    }

    // Counts songs from the raw detail, not the merged tracks. Example: batchSize 0, four songs
    // and one ready track gives 1/4 = 0.25. With no ready track, the result is 0.45 while any song
    // is non-terminal, otherwise 0.10.
    private fun GenerationDetailDomain.calculateProgress(readyTracks: Int): Float {
        val denominator = batchSize.takeIf { it > 0 } ?: songs.size.takeIf { it > 0 } ?: 1
        if (readyTracks > 0) return (readyTracks.toFloat() / denominator).coerceIn(0f, 1f)
        val hasPendingTrack = songs.any { !it.songStatus.isTerminal() }
        return if (hasPendingTrack) 0.45f else 0.10f
    }

    private fun CreateTrack.mergeWithPrevious(previous: CreateTrack): CreateTrack = copy(
        trigger = trigger ?: previous.trigger,
        timedLyrics = when {
            // Prefers whichever lyrics still have content after normalization, checking the new
            // lyrics first. If neither does, the first non-null value is kept.
            TimelineSearch.normalize(timedLyrics.orEmpty()).isNotEmpty() -> timedLyrics
            TimelineSearch.normalize(previous.timedLyrics.orEmpty()).isNotEmpty() -> previous.timedLyrics
            else -> timedLyrics ?: previous.timedLyrics
        },
        instrumental = instrumental ?: previous.instrumental,
    )

    // Unknown server states count as queued until a track has audio or is still in flight.
    private fun String.toGenerationStatus(hasAudio: Boolean, hasIncompleteTrack: Boolean): GenerationJobStatus =
        when (trim().uppercase(Locale.ROOT)) {
            "RUNNING" -> GenerationJobStatus.Generating
            "PENDING" -> GenerationJobStatus.Queued
            "FAILED" -> GenerationJobStatus.Failed
            "PARTIAL", "COMPLETED" -> if (hasAudio) GenerationJobStatus.Succeeded else GenerationJobStatus.Failed
            else -> if (!hasIncompleteTrack && !hasAudio) GenerationJobStatus.Queued else GenerationJobStatus.Generating
        }

    // The stream url survives only while this song is non-terminal, the generation is not settled
    // and the url is non-blank. Duration goes from milliseconds to seconds, so 95500 becomes 95.5.
    private fun GenerationSongDomain.toTrack(suppressStream: Boolean): CreateTrack =
        CreateTrack(
            bizId,
            title?.ifBlank { null },
            audioUrl?.ifBlank { null },
            streamUrl?.takeIf { !suppressStream && !songStatus.isTerminal() && it.isNotBlank() },
            coverUrl?.ifBlank { null },
            tags?.ifBlank { null },
            durationMs?.let { it / 1000.0 },
            null,
            songStatus,
            statusCode,
            trigger,
            timedLyrics,
            instrumental,
        )
}
