package app.generation

/**
 * Matching ignores case and surrounding whitespace. Null, blank or unlisted statuses are not
 * active.
 */
fun String?.isActiveStatus(): Boolean {
    // Statuses that count as an in-progress generation.
    return when (this?.trim()?.uppercase()) {
        "RUNNING", "STREAMING", "SUBMITTED", "PENDING" -> true
        else -> false
    }
}
