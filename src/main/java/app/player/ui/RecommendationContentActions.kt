package app.player.ui

/**
 * Holds the callbacks for a recommendation item's actions. The nullable ones default to null and
 * the others to no-ops.
 */
data class RecommendationContentActions(
    val onAuthor: (() -> Unit)? = null,
    val onLike: () -> Unit = {},
    val onComments: () -> Unit = {},
    val onShare: () -> Unit = {},
    val onMore: (() -> Unit)? = null,
    val onLyrics: () -> Unit = {},
    val onBackgroundToggle: (() -> Unit)? = null
)
