/*
 * Stores CreateSuggestions as JSON in Settings, one entry per normalized key, and returns empty
 * suggestions when nothing is stored or decoding fails. Because save skips empty suggestions, an
 * earlier non-empty entry stays in place.
 */
package feed

import kotlinx.serialization.json.Json
import com.russhwolf.settings.Settings as Settings2

/**
 * Persists the last-loaded [CreateSuggestions] in Settings as JSON, keyed by the prompt-generation key
 * ("default" when null or blank).
 */
class SuggestionStore(private val settings: Settings2) {

    private fun storageKey(promptGenKey: String?): String {
        // Trimming and lowercasing make " Pop " and "pop" share "suggestions.v1.pop", while blank
        // input falls to "default".
        val suffix = promptGenKey?.trim()?.lowercase().takeIf { it.isNullOrEmpty().not() } ?: "default"
        return "suggestions.v1.$suffix"
    }

    fun load(promptGenKey: String?): CreateSuggestions {
        val key = storageKey(promptGenKey)
        val raw = settings.getStringOrNull(key) ?: return emptySuggestions()
        // Corrupt or incompatible JSON yields empty suggestions instead of throwing.
        return runCatching { SUGGESTIONS_JSON.decodeFromString<CreateSuggestions>(raw) }.getOrElse {
            emptySuggestions()
        }
    }

    fun save(promptGenKey: String?, suggestions: CreateSuggestions) {
        if (suggestions.isEmpty()) return
        val key = storageKey(promptGenKey)
        settings.putString(key, SUGGESTIONS_JSON.encodeToString<CreateSuggestions>(suggestions))
    }

    companion object {
        private val SUGGESTIONS_JSON = Json {
            // Stored JSON with extra fields still decodes.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
