package accs.init

/**
 * Shortens a push token or registration id for logs, so a log line never carries the whole id:
 * the first and last four characters of ids longer than eight, a mask otherwise.
 */
object PushIdFormatter {
    fun format(pushId: String?): String = pushId.shortPushToken()
}

internal fun String?.shortPushToken(): String {
    val value = this?.trim()
    if (value.isNullOrEmpty()) return "<empty>"
    if (value.length <= 8) return "***"
    return "${value.take(4)}...${value.takeLast(4)}"
}
