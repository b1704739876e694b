/*
 * Tracks each music generation request from submission to a final result, sending analytics
 * events, business telemetry and diagnostic log entries at each step. startGen builds a state
 * under a new trace id and puts it in the pending map. onSubmitAccepted then moves that state to
 * the active map under the server's generation id, or onSubmitFailed drops it and reports the
 * failure. Poll results from onPollTick update the active state; on a terminal status they remove
 * it, report the outcome and end the performance span. One mutex guards both maps and the mutable
 * state fields, and every telemetry call is made after the lock is released.
 */
package music.create

import app.analytics2.AnalyticsEvents
import app.analytics2.BusinessTelemetryEvent
import app.analytics2.DiagnosticLogEntry
import app.analytics2.EventType
import app.analytics2.LogLevel2
import app.analytics2.RecommendSourceCache
import app.analytics2.ShareSourceResolver
import app.analytics2.TelemetryFormatter
import app.analytics2.TelemetryHub
import app.share.result.AppError
import app.telemetry.PerformanceToken
import app.telemetry.PerformanceTracer
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random
import kotlin.time.TimeMark
import kotlin.time.TimeSource

object GenerationTracker {

    /**
     * The single lock for both maps and for the var fields of every GenerationState.
     */
    private val mutex = Mutex()

    // Submitted generations waiting for a generation id, keyed by trace id.
    private val pendingGenerations = linkedMapOf<String, GenerationState>()

    // Accepted generations being polled, keyed by generation id.
    private val activeGenerations = linkedMapOf<String, GenerationState>()

    /**
     * A status in this set removes the generation from the active map, and both spellings of
     * cancelled count. Only COMPLETED and PARTIAL can lead to a non-failed outcome.
     */
    private val TERMINAL_STATUSES = setOf("COMPLETED", "PARTIAL", "FAILED", "CANCELLED", "CANCELED")

    suspend fun startGen(
        submission: CreateSubmission,
    ): String {
        val request = submission.request
        // The id is "gen-" plus at most the last 12 digits of a random long, with the sign
        // removed. For example, 1234567890123456789 gives "gen-890123456789", and 42 gives
        // "gen-42". A repeated id would overwrite the pending entry.
        val traceId = "gen-" + Random.nextLong().toString().replace("-", "").takeLast(12)
        // For example, " Home " becomes "home" and a blank source becomes "unknown". This value
        // feeds the dimensions and logs, while telemetrySource below is derived from the raw
        // source and prompt and goes only to AnalyticsEvents.
        val source = request.source.trim().lowercase().ifBlank { "unknown" }
        val telemetrySource = GenerationSourceMapper.toTelemetrySource(request.source, request.prompt)
        val mode = submitModeName(submission.mode)
        val composerMode = if (request.customMode) "custom" else "simple"
        val contentType = if (request.instrumental) "instrumental" else "vocal"
        val batchSize = request.batchSize
        val hasReferenceAudio = request.refAudios.isNotEmpty()
        // Non-blank reference audio ids (song id, else media id) are deduplicated and
        // comma-joined, so ["a", "a", "b"] gives "a,b". With no ids the result is null, not "".
        val tags = buildList {
            for (audio in request.refAudios) {
                (audio.songId?.takeIf { it.isNotBlank() } ?: audio.mediaId?.takeIf { it.isNotBlank() })?.let { add(it) }
            }
        }.distinct().joinToString(",").takeIf { it.isNotBlank() }
        // The prompt is used only when the title is null. A title of "  " is not null, so it trims
        // to "" and gives null without falling back to the prompt.
        val title = (request.title ?: request.prompt)?.trim()?.takeIf { it.isNotEmpty() }
        val model = ShareSourceResolver.resolveSource(request.modelVersionId, null)
        // Every latency is measured from this monotonic mark, so wall-clock changes do not affect
        // it.
        val started = TimeSource.Monotonic.markNow()
        // This span is ended in onSubmitFailed or in the terminal branch of onPollAction.
        val performanceToken = PerformanceTracer.current().begin(
            "create_generation",
            mapOf("source" to source, "submit_mode" to submitModeName(submission.mode)),
        )
        val state = GenerationState(
            traceId = traceId,
            source = source,
            telemetrySource = telemetrySource,
            mode = mode,
            composerMode = composerMode,
            contentType = contentType,
            batchSize = batchSize,
            hasReferenceAudio = hasReferenceAudio,
            tags = tags,
            title = title,
            model = model,
            started = started,
            performanceToken = performanceToken,
        )
        // The returned trace id is the key that onSubmitAccepted and onSubmitFailed look up. Both
        // remove the entry, so only the first of those calls for a trace id has any effect.
        mutex.withLock {
            pendingGenerations[traceId] = state
        }

        val hub = TelemetryHub
        hub.track(
            AnalyticsEvents.generationStart(
                generationId = null,
                source = state.telemetrySource,
                tags = state.tags,
                title = state.title,
                model = state.model,
            )
        )
        hub.track(
            BusinessTelemetryEvent(
                eventId = "music_create_submit",
                type = EventType.Click,
                dimensions = buildTelemetryProps(state),
                extras = mapOf("trace_id" to traceId),
            )
        )
        logFlow(state, "submit", "started")
        return traceId
    }

    /**
     * This moves the state from pending to active. An unknown or already handled trace id returns
     * without tracking anything.
     */
    suspend fun onSubmitAccepted(
        traceId: String,
        generationId: String,
        allocatedSongCount: Int,
        songIds: List<String>,
    ) {
        val state = mutex.withLock {
            val st = pendingGenerations.remove(traceId)
            if (st != null) {
                st.generationId = generationId
                activeGenerations[generationId] = st
                st
            } else {
                null
            }
        } ?: return

        // Links the allocated song ids to this generation's title.
        RecommendSourceCache.putSongSource(songIds, state.title)

        // The time from startGen until the server accepted the submission.
        val submitLatencyMs = elapsedMs(state)
        val hub = TelemetryHub

        hub.track(
            BusinessTelemetryEvent(
                eventId = "music_create_accepted",
                type = EventType.System,
                dimensions = mapOf(
                    "c1" to state.source,
                    "c2" to state.mode,
                    "c3" to state.composerMode,
                    "c4" to state.batchSize.toString(),
                    "c5" to submitLatencyMs.toString(),
                    "c6" to allocatedSongCount.coerceAtLeast(0).toString(),
                    "c7" to toFlag(state.hasReferenceAudio),
                ),
                extras = mapOf("trace_id" to traceId),
            )
        )

        // The state's tags, title and model are passed here as the channel, templateId and
        // sourceModule arguments.
        val genSubmitEvent = AnalyticsEvents.generationSubmit(
            generationId = generationId,
            source = state.telemetrySource,
            channel = state.tags,
            templateId = state.title,
            sourceModule = state.model,
        )
        hub.track(genSubmitEvent)

        logFlow(
            state,
            "accepted",
            "success",
            extra = mapOf(
                "generation_id" to generationId,
                "allocated_song_count" to allocatedSongCount.coerceAtLeast(0).toString(),
                "submit_latency_ms" to submitLatencyMs.toString(),
            ),
        )
    }

    /**
     * Jobs are handled one after another, and each job takes the lock separately.
     */
    suspend fun onPollTick(
        jobs: List<GenerationDetailDomain>,
    ) {
        for (job in jobs) {
            onPollAction(job)
        }
    }

    private suspend fun onPollAction(detail: GenerationDetailDomain) {
        // For example, " partial " becomes "PARTIAL". A blank status becomes "UNKNOWN", which is
        // not terminal, so the generation stays active.
        val status = detail.status.trim().uppercase().ifBlank { "UNKNOWN" }
        var terminalState: GenerationState? = null
        var changed = false
        val state = mutex.withLock {
            val st = activeGenerations[detail.generationId]
            if (st != null) {
                // A successful poll resets this flag, so onPollFetchFailed may report this
                // generation again.
                st.pollFailureReported = false
                // sessionKey holds the last status seen, so a log entry is written only when the
                // status changes. The first poll always counts as a change because sessionKey
                // starts as null.
                if (st.sessionKey != status) {
                    st.sessionKey = status
                    changed = true
                }
                // The removal happens inside the same lock, so only one poll can get terminalState
                // for a generation. Later polls for it find no state and return early.
                if (status in TERMINAL_STATUSES) {
                    terminalState = activeGenerations.remove(detail.generationId)
                }
            }
            st
        } ?: return

        val playableCount = detail.songs.count { it.hasPlayableAudio() }
        RecommendSourceCache.putSongSource(detail.songs.map { it.bizId }, state.title)

        // The stage is "terminal" when this poll ended the generation, and "poll_status"
        // otherwise.
        if (changed) {
            logFlow(
                state,
                if (terminalState == null) "poll_status" else "terminal",
                status.lowercase(),
                extra = mapOf(
                    "generation_id" to detail.generationId,
                    "playable_count" to playableCount.toString(),
                    "song_count" to detail.songs.size.toString(),
                ),
            )
        }

        // Non-terminal polls stop here.
        val finished = terminalState ?: return
        // COMPLETED with zero playable songs counts as failed, with errorCategory
        // "generation_completed". CANCELED gives "generation_canceled", and UNKNOWN never reaches
        // this point.
        val outcome = when {
            status == "PARTIAL" && playableCount > 0 -> "partial_success"
            status == "COMPLETED" && playableCount > 0 -> "success"
            else -> "failed"
        }
        val errorCategory = if (outcome == "failed") "generation_$status".lowercase() else "none"
        reportResult(finished, outcome, playableCount, errorCategory)
        // The span is ended only after the result has been reported.
        PerformanceTracer.current().end(finished.performanceToken)
    }

    /**
     * This acts only while the trace id is still pending. After onSubmitAccepted has run, or for
     * an unknown id, it returns without tracking anything.
     */
    suspend fun onSubmitFailed(traceId: String, error: AppError) {
        val state = mutex.withLock {
            pendingGenerations.remove(traceId)
        } ?: return

        val category = TelemetryFormatter.errorCategory(error)
        TelemetryHub.track(
            AnalyticsEvents.generationFailed(
                generationId = null,
                source = state.telemetrySource,
                tags = state.tags,
                errorCategory = category,
                title = state.title,
                model = state.model,
            )
        )
        // A submit failure is reported through the same result event as a poll outcome, with zero
        // playable songs.
        reportResult(state, "submit_failed", 0, category)
        logFlow(
            state,
            "submit_result",
            "failed",
            LogLevel2.Warn,
            mapOf(
                "error_category" to category,
                "latency_ms" to elapsedMs(state).toString(),
            ),
        )
        PerformanceTracer.current().end(state.performanceToken)
    }

    suspend fun onPollFetchFailed(generationIds: List<String>, error: AppError) {
        val category = TelemetryFormatter.errorCategory(error)
        // Each generation reports a poll failure only once until it polls successfully again.
        val failures = mutex.withLock {
            // Ids that are not active are skipped, whether they are still pending, already
            // finished or unknown.
            generationIds.mapNotNull { id -> activeGenerations[id] }.filter { st ->
                if (st.pollFailureReported) return@filter false
                st.pollFailureReported = true
                true
            }
        }
        failures.forEach { state ->
            logFlow(
                state,
                "poll",
                "failed",
                LogLevel2.Warn,
                mapOf(
                    "generation_id" to (state.generationId ?: ""),
                    "error_category" to category,
                ),
            )
        }
    }

    private fun toFlag(value: Boolean): String = if (value) "1" else "0"

    /**
     * The value is clamped so a negative duration is reported as 0.
     */
    private fun elapsedMs(state: GenerationState): Long =
        state.started.elapsedNow().inWholeMilliseconds.coerceAtLeast(0L)

    private fun submitModeName(mode: GenerationSubmitMode): String =
        if (mode == GenerationSubmitMode.Streaming) "streaming" else "standard"

    /**
     * Writes one diagnostic entry with the state's source, mode and batch size. In the merge with
     * extra, a key in extra replaces the base value with the same key.
     */
    private fun logFlow(
        state: GenerationState,
        stage: String,
        status: String,
        level: LogLevel2 = LogLevel2.Info,
        extra: Map<String, String> = emptyMap(),
    ) {
        TelemetryHub.recordEntry(
            DiagnosticLogEntry(
                level = level,
                tag = "GenerationFlow",
                event = "music_generation",
                stage = stage,
                result = status,
                traceId = state.traceId,
                attributes = mapOf(
                    "source" to state.source,
                    "submit_mode" to state.mode,
                    "batch_size" to state.batchSize.toString(),
                ) + extra,
            )
        )
    }

    /**
     * Both the submit-failure path and the terminal-poll path send this single music_create_result
     * event. Its c5 is the time elapsed since startGen.
     */
    private fun reportResult(
        state: GenerationState,
        outcome: String,
        playableCount: Int,
        errorCategory: String,
    ) {
        TelemetryHub.track(
            BusinessTelemetryEvent(
                eventId = "music_create_result",
                type = EventType.System,
                dimensions = mapOf(
                    "c1" to outcome,
                    "c2" to state.source,
                    "c3" to state.mode,
                    "c4" to playableCount.coerceAtLeast(0).toString(),
                    "c5" to elapsedMs(state).toString(),
                    "c6" to errorCategory,
                    "c7" to state.batchSize.toString(),
                ),
                extras = mapOf("trace_id" to state.traceId),
            )
        )
    }

    /**
     * These are the dimensions of music_create_submit. The same c-keys carry different fields in
     * the accepted and result events.
     */
    private fun buildTelemetryProps(state: GenerationState): Map<String, String> {
        return mapOf(
            "c1" to state.source,
            "c2" to state.mode,
            "c3" to state.composerMode,
            "c4" to state.contentType,
            "c5" to state.batchSize.toString(),
            "c6" to toFlag(state.hasReferenceAudio),
        )
    }

    /**
     * The vals are fixed in startGen. The three vars are changed only while the mutex is held.
     */
    private class GenerationState(
        val traceId: String,
        val source: String,
        val telemetrySource: String,
        val mode: String,
        val composerMode: String,
        val contentType: String,
        val batchSize: Int,
        val hasReferenceAudio: Boolean,
        val tags: String?,
        val title: String?,
        val model: String?,
        val started: TimeMark,
        val performanceToken: PerformanceToken,
        var generationId: String? = null,
        var sessionKey: String? = null,
        var pollFailureReported: Boolean = false,
    )
}
