/*
 * Persists, per user, the mode chosen for each generation id as a JSON list in a key-value
 * settings store. Public calls trim their ids and do nothing, or return null or empty, when the
 * user or generation id is blank. Reads go through loadEntries, which drops bad entries and keeps
 * the newest per id; writes rebuild that list and pass it to saveEntries.
 */
package music.create

import com.russhwolf.settings.Settings
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class GenerationSubmitModePreferences(
    private val settings: Settings,
    private val maxEntriesPerUser: Int = 100,
) {
    init {
        // Zero would make takeLast keep nothing, and a negative count would make it throw.
        require(maxEntriesPerUser > 0) { "maxEntriesPerUser must be positive" }
    }

    fun getModeFor(userId: String, generationId: String): GenerationMode? {
        val normalizedGenerationId = generationId.trim().takeIf { it.isNotEmpty() } ?: return null
        // Ids are unique after loadEntries, so at most one entry can match.
        return loadEntries(userId)
            .lastOrNull { entry -> entry.generationId == normalizedGenerationId }
            ?.mode
    }

    fun getModesByGeneration(userId: String): Map<String, GenerationMode> {
        // Because ids are already unique, associate loses no entry.
        return loadEntries(userId).associate { entry -> entry.generationId to entry.mode }
    }

    fun rememberMode(userId: String, generationId: String, mode: GenerationMode) {
        val key = storageKey(userId) ?: return
        val normalizedGenerationId = generationId.trim().takeIf { it.isNotEmpty() } ?: return
        // Removing the old entry and then appending moves the id to the newest slot, and takeLast
        // evicts from the oldest end; with a limit of 100 and 100 stored, the first one is
        // dropped.
        val updated = loadEntries(userId)
            .filterNot { entry -> entry.generationId == normalizedGenerationId }
            .let { entries -> entries + ModeEntry(normalizedGenerationId, mode) }
            .takeLast(maxEntriesPerUser)
        saveEntries(key, updated)
    }

    fun removeEntry(userId: String, generationId: String) {
        val key = storageKey(userId) ?: return
        val normalizedGenerationId = generationId.trim().takeIf { it.isNotEmpty() } ?: return
        val updated = loadEntries(userId).filterNot { entry -> entry.generationId == normalizedGenerationId }
        saveEntries(key, updated)
    }

    fun clearForUser(userId: String) {
        val key = storageKey(userId) ?: return
        settings.remove(key)
    }

    private fun saveEntries(key: String, entries: List<ModeEntry>) {
        // An empty list deletes the key instead of storing an empty JSON array.
        if (entries.isEmpty()) {
            settings.remove(key)
            return
        }
        val stored = entries.map { entry ->
            StoredModeEntry(
                generationId = entry.generationId,
                mode = ModeMapper.toWireValue(entry.mode),
            )
        }
        settings.putString(key, json.encodeToString(stored))
    }

    private fun loadEntries(userId: String): List<ModeEntry> {
        val key = storageKey(userId) ?: return emptyList()
        // A missing key or undecodable JSON becomes an empty list rather than an exception.
        val stored = settings.getStringOrNull(key)
            ?.let { raw ->
                runCatching { json.decodeFromString<List<StoredModeEntry>>(raw) }.getOrNull()
            }
            .orEmpty()
        val deduped = linkedSetOf<String>()
        // Walking newest-first lets the set keep only the last occurrence of each id, so
        // [a:Standard, b, a:Streaming] becomes [b, a:Streaming]. Entries with a blank id or an
        // unknown mode are skipped, and the second reversal restores oldest-first order.
        return stored.asReversed().mapNotNull { entry ->
            val generationId = entry.generationId.trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val mode = ModeMapper.fromWireValue(entry.mode) ?: return@mapNotNull null
            if (!deduped.add(generationId)) {
                null
            } else {
                ModeEntry(generationId = generationId, mode = mode)
            }
        }.asReversed().takeLast(maxEntriesPerUser)
    }

    /**
     * A null key is treated by every caller as "nothing stored".
     */
    private fun storageKey(userId: String): String? {
        val normalizedUserId = userId.trim().takeIf { it.isNotEmpty() } ?: return null
        return "happyshrimp.create.generation_submit_mode.$normalizedUserId"
    }

    @Serializable
    private data class StoredModeEntry(
        val generationId: String,
        val mode: String,
    )

    private data class ModeEntry(
        val generationId: String,
        val mode: GenerationMode,
    )

    private companion object {
        /**
         * Ignoring unknown keys lets entries that carry extra fields still decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
