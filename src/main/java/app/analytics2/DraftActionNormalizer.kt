/*
 * Checks a draft action name against a fixed set and returns it trimmed and lower-cased, or throws
 * IllegalArgumentException.
 */
package app.analytics2

object DraftActionNormalizer {
    private val allowedActions = setOf(
        "create",
        "auto_save",
        "restore",
        "discard",
        "save",
        "delete",
        "edit",
    )

    fun normalizeAction(action: String): String {
        // Case and padding are ignored, so " Auto_Save" returns "auto_save".
        val normalized = action.trim().lowercase()
        require(normalized in allowedActions) { "Unsupported draft_action action: $action" }
        return normalized
    }
}
