/*
 * Holds one page of generation summaries with an optional cursor string.
 */
package music.create

public data class MyGenerationsPage(
    val items: List<MyGeneration>,
    val nextCursor: String?,
)
