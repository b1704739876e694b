package app.profile

/**
 * Items is a mutable list; copy() shares that same list instance.
 */
internal data class MySongsPage(
    val items: MutableList<MySongListItem>,
    val nextCursor: String?,
)
