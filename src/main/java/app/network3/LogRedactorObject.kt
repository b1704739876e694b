package app.network3

/**
 * The redaction passes of LogRedactor.kt under the object name the billing code calls them by.
 */
object LogRedactor {
    fun redactText(text: String?): String? = app.network3.redactText(text)

    /**
     * Redacts a value before it is logged or shown. A single token-like run (at least 16 ASCII
     * letters, digits or token punctuation, with at least one digit) is hidden whole; any other
     * text goes through the text passes.
     */
    fun redact(value: String?): String? {
        if (value == null) return null
        val trimmed = value.trim()
        if (trimmed.length >= 16 && trimmed.all(::isTokenChar) && trimmed.any(Char::isDigit)) return "<redacted>"
        return app.network3.redactText(value)
    }

    private fun isTokenChar(char: Char): Boolean =
        char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char in "._-+/=:~"


    /** Trims a token or id; blank becomes null. */
    fun normalize(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)
}

/** The text passes of [redactText] (URLs, tokens, secrets) as an extension on a nullable message. */
fun String?.redactUrlsAndTokens(): String? = redactText(this)
