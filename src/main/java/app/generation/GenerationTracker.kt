/*
 * Tracks song generations and merges them with the user's saved songs into one list ordered newest
 * first. registerGenerations turns incoming generations into per-song projections in songStates,
 * keyed by trimmed song id. buildWorkList then combines those projections, the generations list
 * and the saved works through mergeWork, and adds placeholders for batch slots that have no song
 * id yet. Several maps are only read here and must be filled by callers beforehand:
 * idsByGeneration, timestampsByGeneration and durationsBySong. generations, statusById, songStates
 * and statusMessage are Compose snapshot state, so UI that reads them recomposes when they change.
 */
package app.generation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.profile.MySong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import music.create.GenerationSong
import music.create.GenerationSubmitMode
import music.create.MyGeneration

/**
 * The scope is used only to build the queue timer.
 */
internal class GenerationTracker(scope: CoroutineScope) {
    val queue = ResettableDelayTimer(scope)
    /**
     * Read by buildWorkList, both as a fallback source of song projections and for placeholder
     * slots.
     */
    val generations = mutableStateListOf<MyGeneration>()
    val statusById = mutableStateMapOf<String, MyGeneration>()
    var selectedIds = emptySet<String>()
    var version: Long = 0
    var currentTitle: String? = null
    var startedAt: Long = 0
    var lastSyncedAt: Long = 0
    var statusMessage: String? by mutableStateOf<String?>(null)
    var job: Job? = null
    var isReady = true

    /**
     * Submitted song ids per generation id, looked up by slot index when placeholders are built.
     */
    val idsByGeneration = mutableMapOf<String, List<String>>()
    /**
     * Preferred creation time for a generation, checked before the generation's own createdAtMs.
     */
    val timestampsByGeneration = mutableMapOf<String, Long>()
    /**
     * When a song id is present here, its value replaces the work's createTimeMs in both mergeWork
     * and buildWorkList.
     */
    val durationsBySong = mutableMapOf<String, Long>()
    /**
     * Because of putIfAbsent, the first slot id seen for a song stays fixed.
     */
    val slotIdsBySong = mutableMapOf<String, String>()
    val modeById = mutableMapOf<String, GenerationSubmitMode>()
    var activeProfileId: String? = null
    val completedIds = mutableSetOf<String>()
    val failedIds = mutableSetOf<String>()
    val pendingIds = mutableSetOf<String>()
    /**
     * Latest projection per song. Entries are dropped once a finished generation gives no audio
     * for that song.
     */
    val songStates = mutableStateMapOf<String, GenerationSongUiProjection>()

    /**
     * A tracked projection, when present, wins over the passed pair, so audio that arrived later
     * still counts.
     */
    fun canPreview(
        generation: MyGeneration,
        song: GenerationSong,
        isPreviewable: (MyGeneration, GenerationSong) -> Boolean,
    ): Boolean {
        val currentWork = songStates[song.bizId]
        return if (currentWork != null) {
            val work = currentWork
            work.song.hasPlayableAudio() || isPreviewable(work.generation, work.song)
        } else {
            song.hasPlayableAudio() || isPreviewable(generation, song)
        }
    }

    /**
     * Returns the tracked projection only when it has no playable audio yet but the callback
     * accepts it. Returns null for an unknown id or for a song that already plays.
     */
    fun findPreviewable(songId: String, isPreviewable: (MyGeneration, GenerationSong) -> Boolean): GenerationSongUiProjection? {
        val work = songStates[songId] ?: return null
        return work.takeUnless { it.song.hasPlayableAudio() }
            ?.takeIf { isPreviewable(it.generation, it.song) }
    }

    // Id for a generation slot that has no song id yet.
    fun slotId(generationId: String, i: Int) = "__generation_slot__:$generationId:$i"

    /**
     * Maps a saved song to the slot id recorded for it, or else to its own id.
     */
    fun resolveWorkId(work: MySong): String = slotIdsBySong[work.songId] ?: work.songId

    /**
     * A blank userId becomes null. The work starts with an empty title and no cover, audio or
     * duration.
     */
    private fun createPlaceholderWork(songId: String, status: String, prompt: String, createTimeMs: Long, userId: String): MySong {
        return MySong(
            songId = songId,
            userId = userId.takeIf { it.isNotBlank() },
            title = "",
            tags = null,
            prompt = prompt,
            lyrics = null,
            coverUrl = null,
            coverMediaId = null,
            audioUrl = null,
            audioMediaId = null,
            durationMs = null,
            status = status,
            visible = true,
            liked = false,
            disliked = false,
            collected = false,
            playCount = 0,
            likeCount = 0,
            createTimeMs = createTimeMs,
        )
    }

    /**
     * Returns existing unchanged, which may be null, when the song id is blank.
     */
    private fun mergeWork(w: GenerationSongUiProjection, existing: MySong?, userId: String): MySong? {
        val id = w.song.bizId.trim().takeIf { it.isNotEmpty() } ?: return existing
        val hasNet = w.song.hasPlayableAudio()

        // Playable audio always gives COMPLETED. A failed generation keeps the song's uppercased
        // status, or FAILED. An active generation whose song status is missing or outside
        // ACTIVE_STATUSES shows RUNNING; for example, song status "done" with no audio yet becomes
        // RUNNING. Otherwise the uppercased song status is used, or the generation status.
        val statusStr = when {
            hasNet -> "COMPLETED"
            w.generation.isFailed -> w.song.status?.trim()?.uppercase().takeIf { !it.isNullOrBlank() } ?: "FAILED"
            w.generation.isActive && w.song.status?.trim()?.uppercase()?.let { it in ACTIVE_STATUSES } != true -> "RUNNING"
            else -> w.song.status?.trim()?.uppercase() ?: w.generation.status
        }

        // Without a saved song, the base is built from the projection, with audio fields left
        // null.
        val base = existing ?: MySong(
            songId = id,
            userId = userId.takeIf { it.isNotBlank() },
            title = w.song.title.orEmpty(),
            tags = w.song.tags,
            prompt = w.generation.prompt,
            lyrics = w.song.lyrics,
            coverUrl = w.song.coverUrl,
            coverMediaId = null,
            audioUrl = null,
            audioMediaId = null,
            durationMs = w.song.durationMs,
            status = statusStr,
            visible = w.song.visible ?: true,
            liked = w.song.liked ?: false,
            disliked = w.song.disliked ?: false,
            collected = w.song.collected ?: false,
            playCount = w.song.playCount ?: 0,
            likeCount = w.song.likeCount ?: 0,
            createTimeMs = w.generation.createdAtMs,
        )

        // A non-null takenDown on the saved work wins over the song's value.
        val takenDown = existing?.takenDown ?: w.song.takenDown

        // Blank incoming text never overwrites a value already in the base.
        val title = w.song.title?.takeIf { it.isNotBlank() } ?: base.title
        val tags = w.song.tags?.takeIf { it.isNotBlank() } ?: base.tags
        val prompt = w.generation.prompt.takeIf { it.isNotBlank() } ?: base.prompt

        val coverUrl = w.song.coverUrl?.takeIf { it.isNotBlank() } ?: base.coverUrl
        // Audio is cleared whenever the song is not playable, even if the saved work had it.
        val audioUrl = if (hasNet) w.song.audioUrl else null
        val audioMediaId = if (hasNet) base.audioMediaId else null

        val durationMs = w.song.durationMs ?: base.durationMs

        // The saved work's own createTimeMs is never kept here. It is always replaced.
        val createTimeMs = durationsBySong[id] ?: getEffectiveTimestamp(w.generation)

        return base.copy(title = title, tags = tags, prompt = prompt, coverUrl = coverUrl, audioUrl = audioUrl, audioMediaId = audioMediaId, durationMs = durationMs, status = statusStr, createTimeMs = createTimeMs, takenDown = takenDown)
    }

    /**
     * Falls back to the current clock, so an undated generation's sort position can change between
     * calls.
     */
    private fun getEffectiveTimestamp(generation: MyGeneration): Long {
        return timestampsByGeneration[generation.generationId]
            ?: generation.createdAtMs.takeIf { it > 0 }
            ?: System.currentTimeMillis()
    }

    fun registerGenerations(incoming: List<MyGeneration>) {
        for (generation in incoming) {
            // Local set that shadows the field: the non-empty trimmed song ids that this
            // generation still lists.
            val completedIds = buildSet {
                generation.songs.asSequence()
                    .map { it.bizId.trim() }
                    .filter(String::isNotEmpty)
                    .forEach(::add)
            }
            generation.songs.forEachIndexed { index, song ->
                val songId = song.bizId.trim()
                if (songId.isEmpty()) return@forEachIndexed
                slotIdsBySong.putIfAbsent(songId, slotId(generation.generationId, index))
                val currentWork = songStates[songId]
                // Skips the update when the tracked song already plays and the incoming one does
                // not, so audio never regresses.
                if (currentWork?.song?.hasPlayableAudio() != true || song.hasPlayableAudio()) {
                    // A finished generation that gave no audio for this song drops its projection
                    // instead of storing it.
                    val shouldReplacePlaceholder = !song.hasPlayableAudio() && generation.isFinished
                    if (shouldReplacePlaceholder) {
                        songStates.remove(songId)
                    } else {
                        songStates[songId] = GenerationSongUiProjection(generation, song)
                    }
                }
            }
            // Removes this generation's projections whose songs are no longer listed and have no
            // audio.
            if (generation.isFinished) {
                songStates
                    .filterValues { work ->
                        work.generation.generationId == generation.generationId &&
                            work.song.bizId !in completedIds &&
                            !work.song.hasPlayableAudio()
                    }
                    .keys
                    .forEach(songStates::remove)
            }
        }
    }

    fun buildWorkList(myWorks: List<MySong>, currentUserId: String): List<MySong> {
        // songStates entries take precedence. The generations list only fills ids that are still
        // missing, first occurrence first.
        val trackerSnapshot =
            buildMap {
                putAll(songStates)
                generations.forEach { g ->
                    g.songs.forEach { s ->
                        val sid = s.bizId.trim()
                        if (sid.isNotEmpty() && !containsKey(sid)) {
                            put(sid, GenerationSongUiProjection(g, s))
                        }
                    }
                }
            }

        // Saved works are merged with any tracked projection, then durationsBySong overrides their
        // time.
        val owned =
            myWorks.map { work ->
                val merged = trackerSnapshot[work.songId]?.let { w -> mergeWork(w, work, currentUserId) } ?: work
                val startTime = durationsBySong[work.songId]
                startTime?.let { merged.copy(createTimeMs = it) } ?: merged
            }
        val ownedIds = myWorks.mapTo(mutableSetOf(), MySong::songId)
        // Projections with no saved work become new entries through mergeWork.
        val unowned =
            trackerSnapshot
                .asSequence()
                .filterNot { it.key in ownedIds }
                .mapNotNull { mergeWork(it.value, null, currentUserId) }
                .toList()

        // Batch size 2, no songs and no submitted ids yield placeholders with ids
        // "__generation_slot__:g:0" and "__generation_slot__:g:1". A slot is skipped when it
        // already has a song id or its submitted id is owned.
        val placeholders =
            generations.flatMap { generation ->
                (0 until generation.effectiveBatchSize).mapNotNull { i ->
                    val raw = generation.songs.getOrNull(i)?.bizId
                    val submitted = SubmittedSongIdResolver.resolveSubmittedSongId(raw, idsByGeneration[generation.generationId] ?: emptyList(), i)
                    if (raw?.isNotBlank() == true || submitted != null && submitted in ownedIds) {
                        return@mapNotNull null
                    }
                    createPlaceholderWork(
                        songId = submitted ?: slotId(generation.generationId, i),
                        status = if (generation.isFailed) "FAILED" else generation.status,
                        prompt = generation.prompt,
                        createTimeMs = getEffectiveTimestamp(generation),
                        userId = currentUserId,
                    )
                }
            }

        // distinctBy keeps the first match, so a placeholder beats an unowned entry, which beats
        // an owned one. Sorting is newest first, with ties ordered by ascending song id.
        return (placeholders + unowned + owned)
            .distinctBy(MySong::songId)
            .sortedWith(FallbackIdComparator(DescendingComparator()))
    }

    /**
     * Orders works by createTimeMs, larger values first.
     */
    private class DescendingComparator : Comparator<MySong> {
        override fun compare(a: MySong, b: MySong): Int = compareValues(b.createTimeMs, a.createTimeMs)
    }
    /**
     * Falls back to songId ordering only when the wrapped comparator reports a tie.
     */
    private class FallbackIdComparator(private val comparator: Comparator<MySong>) : Comparator<MySong> {
        override fun compare(a: MySong, b: MySong): Int = comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.songId, b.songId)
    }

    companion object {
        /**
         * Song statuses treated as still in progress; any other status under an active generation
         * shows RUNNING.
         */
        private val ACTIVE_STATUSES = setOf("PENDING", "SUBMITTED", "RUNNING", "STREAMING")
    }
}
