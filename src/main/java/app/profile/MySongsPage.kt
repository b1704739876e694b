package app.profile

/**
 * copy() shares the same items list instance.
 */
data class MySongsPage(
    val items: List<MySong>,
    val nextCursor: String?,
)
