package app.home2

/**
 * Index arithmetic for lists whose covers load in batches of [PAGE_SIZE] keyed by the batch's
 * start index.
 */
object QueueIndexMath {
    private const val PAGE_SIZE = 8

    // Within this many items of the end, the next page is requested.
    private const val LOAD_MORE_THRESHOLD = 3

    /** Start index of the batch holding [index]; 13 gives 8. */
    fun pageStart(index: Int): Int = index - index % PAGE_SIZE

    fun keyOf(index: Int): Int = pageStart(index)

    /**
     * Start of the following batch once [index] is in the second half of its own batch, so that
     * batch loads before it is reached; null in the first half. 13 gives 16, 9 gives null.
     */
    fun nextPageStart(index: Int): Int? =
        if (index % PAGE_SIZE >= PAGE_SIZE / 2) pageStart(index) + PAGE_SIZE else null

    fun neighborKey(index: Int): Int? = nextPageStart(index)

    /** True when [index] is among the last [LOAD_MORE_THRESHOLD] of [size] items. */
    fun shouldLoadMore(index: Int, size: Int): Boolean = size > 0 && index >= size - LOAD_MORE_THRESHOLD

    fun crossesBoundary(index: Int, size: Int): Boolean = shouldLoadMore(index, size)
}
