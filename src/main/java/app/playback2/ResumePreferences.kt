/*
 * Persists the prefetch preference and a single resume snapshot in a key-value Settings store.
 * saveResumeState writes the six resume keys and clearResumeState removes them. getResumeState
 * rebuilds a PlaybackResumeSnapshot only when both source type and song ID are non-blank. Negative
 * song indices and positions are turned into zero on both write and read, and written positions
 * are floored to 5-second blocks.
 */
package app.playback2

import com.russhwolf.settings.Settings as Settings2

/**
 * Unified resume + prefetch preferences persistence.
 *
 * Position writes are rounded down to a fixed checkpoint block.
 */
class ResumePreferences(private val settings: Settings2) {
    fun getPrefetchPreference(): DownloadPreference {
        val name = settings.getStringOrNull(KEY_PREFETCH_PREF)
        // Yields Auto when the key is absent or the stored name matches no entry.
        return DownloadPreference.entries.firstOrNull { it.name == name } ?: DownloadPreference.Auto
    }

    fun savePrefetchPreference(value: DownloadPreference) {
        settings.putString(KEY_PREFETCH_PREF, value.name)
    }

    /**
     * Returns null when source type or song ID is missing or blank, so a cleared or partial state
     * never yields a snapshot; sourceId may still be null.
     */
    fun getResumeState(): PlaybackResumeSnapshot? =
        settings.getStringOrNull(KEY_RESUME_SOURCE_TYPE)
            ?.takeIf { it.isNotBlank() }
            ?.let { sourceType ->
                val songId = settings.getStringOrNull(KEY_RESUME_SONG_ID)
                    ?.takeIf { it.isNotBlank() }
                    ?: return@let null
                PlaybackResumeSnapshot(
                sourceType = sourceType,
                sourceId = settings.getStringOrNull(KEY_RESUME_SOURCE_ID),
                sourceIsPublic = settings.getBoolean(KEY_RESUME_SOURCE_IS_PUBLIC, false),
                songId = songId,
                songIndex = settings.getInt(KEY_RESUME_SONG_INDEX, 0).coerceAtLeast(0),
                positionMs = settings.getLong(KEY_RESUME_POSITION_MS, 0L).coerceAtLeast(0L),
                )
            }

    fun saveResumeState(
        sourceType: String,
        sourceId: String?,
        sourceIsPublic: Boolean,
        songId: String,
        songIndex: Int,
        positionMs: Long,
    ) {
        // A blank source type or song ID skips the whole write and leaves earlier state intact,
        // which mirrors what getResumeState would reject.
        if (sourceType.isBlank() || songId.isBlank()) return
        settings.putString(KEY_RESUME_SOURCE_TYPE, sourceType)
        // The key is removed instead of storing a blank, so a later read gives a null sourceId.
        if (sourceId.isNullOrBlank()) {
            settings.remove(KEY_RESUME_SOURCE_ID)
        } else {
            settings.putString(KEY_RESUME_SOURCE_ID, sourceId)
        }
        settings.putBoolean(KEY_RESUME_SOURCE_IS_PUBLIC, sourceIsPublic)
        settings.putString(KEY_RESUME_SONG_ID, songId)
        settings.putInt(KEY_RESUME_SONG_INDEX, songIndex.coerceAtLeast(0))
        // For example, 12,345 ms is stored as 10,000 ms, and -20 ms is stored as 0.
        settings.putLong(KEY_RESUME_POSITION_MS, alignToBlock(positionMs))
    }

    fun clearResumeState() {
        listOf(
            KEY_RESUME_SOURCE_TYPE,
            KEY_RESUME_SOURCE_ID,
            KEY_RESUME_SOURCE_IS_PUBLIC,
            KEY_RESUME_SONG_ID,
            KEY_RESUME_SONG_INDEX,
            KEY_RESUME_POSITION_MS,
        ).forEach(settings::remove)
    }

    private fun alignToBlock(positionMs: Long): Long {
        val clamped = positionMs.coerceAtLeast(0L)
        val interval = 5_000L
        return (clamped / interval) * interval
    }

    private companion object {
        const val KEY_PREFETCH_PREF = "prefetch_preference"
        const val KEY_RESUME_SOURCE_TYPE = "resume_source_type"
        const val KEY_RESUME_SOURCE_ID = "resume_source_id"
        const val KEY_RESUME_SOURCE_IS_PUBLIC = "resume_source_public"
        const val KEY_RESUME_SONG_ID = "resume_song_id"
        const val KEY_RESUME_SONG_INDEX = "resume_song_index"
        const val KEY_RESUME_POSITION_MS = "resume_position_ms"
    }
}
