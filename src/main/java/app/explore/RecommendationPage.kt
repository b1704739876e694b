/*
 * Pairs a content id with the song shown for it.
 */
package app.explore

import app.home2.Song

internal data class RecommendationPage(
    val contentId: String,
    val song: Song,
)
