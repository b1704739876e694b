/*
 * Turns create-page deep-link parameters into a normalized HHCreateOpenRequest. parseOpenParams
 * picks each value from a list of alias keys and hands them to parseOpenRequest. parseOpenRequest
 * drops the whole request when the prompt fails isValidPrompt, and otherwise trims, lowercases or
 * defaults each field. DeepLinkParser.parsePage calls the same isValidPrompt, so a create page
 * link with a bad prompt never becomes a Page intent.
 */
package app.deeplink

import app.logging.BillingLoggers
import app.logging.Logger

object CreateRouteParser {
    private val logger: Logger = BillingLoggers.logger()

    /**
     * True only for a Page intent whose target is "create" in any letter case; Tab, Web and
     * Unknown intents all give false.
     */
    fun isCreateIntent(intent: Intent2): Boolean {
        return intent is Intent2.Page && intent.target.equals("create", ignoreCase = true)
    }

    /**
     * Accepts prompts that are non-null, contain a non-whitespace character and have at most 5000
     * characters: exactly 5000 passes, 5001 fails.
     */
    fun isValidPrompt(prompt: String?): Boolean {
        if (prompt == null) {
            return false
        }
        if (prompt.isBlank()) {
            return false
        }
        if (prompt.length > 5000) {
            return false
        }
        return true
    }

    fun parseOpenParams(params: Map<String, String>): HHCreateOpenRequest? {
        logger.log("HHCreateRoute", "parseOpenParams")
        val prompt = params.firstNonBlank("prompt")
        // Aliases are tried left to right and the first trimmed non-empty value wins, so
        // sourceSongId="  " with source_song_id="a1" yields "a1".
        val sourceSongId = params.firstNonBlank("sourceSongId", "source_song_id", "source_song_ids")
        val templateId = params.firstNonBlank("templateId", "template_id")
        val creationEntry = params.firstNonBlank("entry", "creation_entry")
        val generationSource = params.firstNonBlank("source")
        return parseOpenRequest(
            prompt = prompt,
            sourceSongId = sourceSongId,
            templateId = templateId,
            creationEntry = creationEntry,
            generationSource = generationSource,
        )
    }

    fun parseOpenRequest(
        prompt: String?,
        sourceSongId: String?,
        templateId: String?,
        creationEntry: String?,
        generationSource: String?,
    ): HHCreateOpenRequest? {
        logger.log("HHCreateRoute", "parseOpenRequest")
        // A missing or invalid prompt discards every other field. The prompt is not trimmed here;
        // only the parseOpenParams path trims it.
        val normalizedPrompt = prompt?.takeIf { isValidPrompt(it) } ?: return null
        val normalizedSourceSongId = sourceSongId.firstSourceSongId()
        val normalizedTemplateId = templateId?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedCreationEntry = creationEntry.normalizeLower()
        // The song check uses the normalized id, so a raw value like " , " counts as no source
        // song.
        val normalizedSource = normalizeSource(generationSource, normalizedSourceSongId != null)
        return HHCreateOpenRequest(
            prompt = normalizedPrompt,
            sourceSongId = normalizedSourceSongId,
            templateId = normalizedTemplateId,
            creationEntry = normalizedCreationEntry,
            generationSource = normalizedSource,
        )
    }

    private fun Map<String, String>.firstNonBlank(vararg keys: String): String? {
        keys.forEach { key ->
            val value = get(key)?.trim()
            if (!value.isNullOrEmpty()) {
                return value
            }
        }
        return null
    }

    private fun String?.normalizeLower(): String? {
        val value = this?.trim()?.lowercase()
        return if (value.isNullOrEmpty()) null else value
    }

    /**
     * Keeps only the first non-empty comma-separated entry, e.g. " ,a1, b2" gives "a1"; a list
     * with no non-empty entry gives null.
     */
    private fun String?.firstSourceSongId(): String? {
        if (this == null) {
            return null
        }
        return split(',')
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
    }

    private fun normalizeSource(source: String?, hasSourceSong: Boolean): String {
        // A recognised source is kept even when a source song exists, e.g. "original" stays
        // ORIGINAL. Unknown values such as "foo" fall through to the default below.
        val normalized = source?.trim()?.uppercase()?.takeIf { it in validSources }
        if (normalized != null) {
            return normalized
        }
        // 有 sourceSongId 时统一使用 REUSE。
        return if (hasSourceSong) "REUSE" else "ORIGINAL"
    }

    private val validSources: Set<String> = setOf("ORIGINAL", "REMIX", "REUSE")
}
