/*
 * Keeps per-song details in shared QueueState maps keyed by a non-blank song id, and reads them
 * back with fallbacks to the Song's own fields when it has no id. requestPlayback fetches song
 * detail in a coroutine that is tracked in sizes. It first marks the lyrics pair (rowStates,
 * waveStates) and the prompt pair (queueStates, slotStates) as loading, then stores the results or
 * an error state. Each pair is updated by taking a snapshot, transforming it with
 * NowPlayingTextUpdater and writing it back.
 */
package app.playback

import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.AppServices
import app.home2.Song
import app.share.result.Result2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SongStateManager(
    private val scope: CoroutineScope,
    private val state: QueueState,
) {
    private companion object {
        /**
         * A request without prompt is skipped while the lyrics state is one of these; Idle or a
         * missing entry lets the fetch run.
         */
        private val SETTLED_STATES = setOf(LyricsState.Loading, LyricsState.Content, LyricsState.Empty)
    }

    /**
     * With a non-blank id, waveStates decides, and a missing entry reads as Idle even if the song
     * has lyrics; only id-less songs look at their own lines.
     */
    fun getSongState(song: Song): LyricsState {
        val songId = song.songId?.takeIf { it.isNotBlank() }
        if (songId != null) return state.waveStates[songId] ?: LyricsState.Idle
        if (song.lyrics.any { it.isNotBlank() }) return LyricsState.Content
        return LyricsState.Empty
    }

    /**
     * Id-less songs join their lines with newlines and return null when the result is blank, e.g.
     * when every line is empty or only spaces.
     */
    fun getLyrics(song: Song): String? {
        val songId = song.songId?.takeIf { it.isNotBlank() }
        if (songId != null) return state.rowStates[songId]
        return song.lyrics.joinToString("\n").takeIf { it.isNotBlank() }
    }

    /**
     * Returns the trimmed templateBizId stored by requestPlayback; getResolvedUrl passes the same
     * value through AppServices.resolve.
     */
    fun getAudioUrl(song: Song): String? {
        val songId = song.songId?.takeIf { it.isNotBlank() } ?: return null
        return state.rowsByKey[songId]
    }

    fun getResolvedUrl(song: Song): String? {
        val songId = song.songId?.takeIf { it.isNotBlank() } ?: return null
        return state.rowsByKey[songId]?.let { AppServices.resolve(it) }
    }

    /**
     * Holds the templateType fetched by loadLyrics.
     */
    fun getCachedUrl(song: Song): String? {
        val songId = song.songId?.takeIf { it.isNotBlank() } ?: return null
        return state.waves[songId]
    }

    fun getImageUrl(song: Song): String? {
        val songId = song.songId?.takeIf { it.isNotBlank() } ?: return null
        return state.fadeStates[songId]
    }

    /**
     * Holds the instrumental flag; null means there is no id or nothing is stored.
     */
    fun getFlag(song: Song): Boolean? {
        val songId = song.songId?.takeIf { it.isNotBlank() } ?: return null
        return state.progressMap[songId]
    }

    /**
     * Same rule as getSongState, using slotStates and a non-blank prompt.
     */
    fun getSourceState(song: Song): LyricsState {
        val songId = song.songId?.takeIf { it.isNotBlank() }
        if (songId != null) return state.slotStates[songId] ?: LyricsState.Idle
        if (!song.prompt.isNullOrBlank()) return LyricsState.Content
        return LyricsState.Empty
    }

    fun getSourceUrl(song: Song): String? {
        val songId = song.songId?.takeIf { it.isNotBlank() }
        if (songId != null) return state.queueStates[songId]
        return song.prompt?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Unlike the other getters, an id without an itemKeys entry still falls back to the song's own
     * createdAtMs.
     */
    fun getDuration(song: Song): Long? {
        val songId = song.songId?.takeIf { it.isNotBlank() }
        if (songId != null) {
            state.itemKeys[songId]?.let { return it }
        }
        return song.createdAtMs
    }

    fun getQueue(song: Song): List<*>? {
        val songId = song.songId?.takeIf { it.isNotBlank() } ?: return null
        return state.dispatchStates[songId]
    }

    /**
     * New segments replace the stored ones only if they parse to at least one timed sentence,
     * which also drops the id from expandedKeys. Unusable segments are kept only when the stored
     * ones are unusable too and the new list is not null, so a good list survives a later empty
     * one. notifyQueue runs even when nothing changed.
     */
    fun storeSongInfo(songId: String, segments: List<*>?, instrumental: Boolean?) {
        if (songId.isBlank()) return
        instrumental?.let { state.progressMap[songId] = it }
        val existing = state.dispatchStates[songId]
        val parsedEmpty = QueueUtils.timedSentences(segments).isEmpty()
        val existingEmpty = QueueUtils.timedSentences(existing).isEmpty()
        if (!parsedEmpty) {
            state.dispatchStates[songId] = (segments ?: emptyList<Any>()).toList()
            state.expandedKeys.remove(songId)
        } else if (existingEmpty && segments != null) {
            state.dispatchStates[songId] = segments.toList()
        }
        notifyQueue(songId)
    }

    fun updateSources(songId: String, lyrics: String?, prompt: String?) {
        if (songId.isBlank()) return
        storeEntry(songId, NowPlayingTextUpdater.applyFallbackText(snapshotState(songId, state.rowStates, state.waveStates), lyrics), state.rowStates, state.waveStates)
        storeEntry(songId, NowPlayingTextUpdater.applyFallbackText(snapshotState(songId, state.queueStates, state.slotStates), prompt), state.queueStates, state.slotStates)
        notifyQueue(songId)
    }

    /**
     * Blank ids and ids starting with app- are never fetched; an active job blocks a duplicate,
     * and prompt true bypasses only the settled-state check.
     */
    fun requestPlayback(songId: String, prompt: Boolean = false) {
        if (songId.isBlank() || songId.startsWith("app-")) return

        val job = state.sizes[songId]
        if (job?.isActive == true) return
        if (!prompt && state.waveStates[songId] in SETTLED_STATES) return

        refreshState(songId, state.rowStates, state.waveStates)
        refreshState(songId, state.queueStates, state.slotStates)
        // Started lazily so the job is in sizes before its body runs; otherwise the body could
        // finish first, its finally would miss the entry, and a finished job would stay stored.
        val currentJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val result = AppServices.songRepository.getSongDetail(songId)
                // Drops results that arrive after cancellation, such as from clearJobs.
                if (!isActive) return@launch
                when (result) {
                    is Result2.Success -> {
                        val detail = result.value
                        if (detail != null) {
                            storeSongInfo(songId, detail.timedLyrics, detail.instrumental)
                            detail.model?.trim()?.takeIf { it.isNotEmpty() }?.let { state.fadeStates[songId] = it }
                            detail.createdAtMs?.takeIf { it > 0L }?.let { state.itemKeys[songId] = it }
                            // A blank or missing template clears rowsByKey and waves so values
                            // from an earlier fetch do not linger.
                            val templateId = detail.templateBizId?.trim().orEmpty()
                            if (templateId.isNotEmpty()) {
                                state.rowsByKey[songId] = templateId
                                loadLyrics(songId, templateId)
                            } else {
                                state.rowsByKey.remove(songId)
                                state.waves.remove(songId)
                            }
                        }
                        // Also runs for a null detail, resolving both pairs with null text.
                        changeSourceState(songId, detail?.lyrics, state.rowStates, state.waveStates)
                        changeSourceState(songId, detail?.prompt, state.queueStates, state.slotStates)
                    }

                    is Result2.Failure -> {
                        resetSourceState(songId, state.rowStates, state.waveStates)
                        resetSourceState(songId, state.queueStates, state.slotStates)
                    }
                }
            } finally {
                // Removes the entry only while it still points at this job, so a newer job stored
                // after clearJobs is not dropped.
                if (state.sizes[songId] === coroutineContext[Job]) {
                    state.sizes.remove(songId)
                }
            }
        }
        state.sizes[songId] = currentJob
        currentJob.start()
    }

    /**
     * Only the current track's timeline is pushed to the audio engine; other ids return early.
     */
    fun notifyQueue(songId: String) {
        val sharedServices = AppServices
        val currentTrack = sharedServices.playbackController.queueState.value.currentTrack
        if (currentTrack?.trackId != songId) return

        val queue = when {
            // A true progressMap flag gives an empty queue regardless of stored segments.
            state.progressMap[songId] == true -> emptyList()
            else -> QueueUtils.timedSentences(state.dispatchStates[songId])
        }
        sharedServices.audioEngine.setTimeline(songId, queue)
    }

    /**
     * The map is cleared before cancelling, so no job's finally finds its own job there to remove.
     */
    fun clearJobs() {
        val jobs = state.sizes.values.toList()
        state.sizes.clear()
        jobs.forEach { it.cancel() }
    }

    /**
     * Not tracked in sizes, so clearJobs does not cancel it; a missing or blank templateType
     * removes the waves entry.
     */
    private fun loadLyrics(songId: String, templateBizId: String) {
        AppServices.creationSettings.prefetch(templateBizId)
        scope.launch {
            val waveType = AppServices.creationSettings.get(templateBizId)
                ?.templateType
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            if (waveType == null) {
                state.waves.remove(songId)
            } else {
                state.waves[songId] = waveType
            }
        }
    }

    private fun refreshState(
        songId: String,
        texts: SnapshotStateMap<String, String?>,
        images: SnapshotStateMap<String, LyricsState>,
    ) {
        storeEntry(
            songId = songId,
            state = NowPlayingTextUpdater.startLoading(snapshotState(songId, texts, images)),
            texts = texts,
            images = images,
        )
    }

    private fun resetSourceState(
        songId: String,
        texts: SnapshotStateMap<String, String?>,
        images: SnapshotStateMap<String, LyricsState>,
    ) {
        storeEntry(
            songId = songId,
            state = NowPlayingTextUpdater.applyError(snapshotState(songId, texts, images)),
            texts = texts,
            images = images,
        )
    }

    private fun changeSourceState(
        songId: String,
        text: String?,
        texts: SnapshotStateMap<String, String?>,
        images: SnapshotStateMap<String, LyricsState>,
    ) {
        storeEntry(
            songId = songId,
            state = NowPlayingTextUpdater.resolveText(snapshotState(songId, texts, images), text),
            texts = texts,
            images = images,
        )
    }

    /**
     * A null text removes the key rather than storing null; the state is always written.
     */
    private fun storeEntry(
        songId: String,
        state: NowPlayingText,
        texts: SnapshotStateMap<String, String?>,
        images: SnapshotStateMap<String, LyricsState>,
    ) {
        if (state.text != null) {
            texts[songId] = state.text
        } else {
            texts.remove(songId)
        }
        images[songId] = state.state
    }

    /**
     * A missing state reads as Idle.
     */
    private fun snapshotState(
        songId: String,
        texts: SnapshotStateMap<String, String?>,
        images: SnapshotStateMap<String, LyricsState>,
    ): NowPlayingText = NowPlayingText(
        text = texts[songId],
        state = images[songId] ?: LyricsState.Idle,
    )
}
