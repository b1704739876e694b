package app.network3

/** Makes a server message safe to show: redacted, control characters dropped, trimmed. */
object MessageSanitizer {
    fun sanitize(message: String?): String? =
        redactText(message)
            ?.filterNot { it.isISOControl() && it != '\n' }
            ?.trim()
}
