package app.share.result

/**
 * An error as the user sees it: the message [key], its format [args], and the server's own
 * message when there is one, which is shown in place of the key's text.
 */
data class DisplayError(
    val key: ErrorCode,
    val args: List<Any> = emptyList(),
    val serverMessage: String? = null,
) {
    /** The same value as [key]. */
    val code: ErrorCode
        get() = key

    /** The server's message, or null when the text comes from [key]. */
    val message: String?
        get() = serverMessage
}
