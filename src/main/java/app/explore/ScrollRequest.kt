package app.explore

/** A pending scroll of the recommendation pager to [index], animated or as a jump. */
internal data class ScrollRequest(
    val index: Int,
    val animate: Boolean,
)
