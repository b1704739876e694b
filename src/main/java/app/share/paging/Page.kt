package app.share.paging

/** One page of a cursor-paged list; a null [nextCursor] marks the last page. */
data class Page<T>(
    val items: List<T>,
    val nextCursor: String?,
)
