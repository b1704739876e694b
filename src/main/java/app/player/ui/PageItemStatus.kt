package app.player.ui

/**
 * What a recommendation pager page tells the player content drawn in it: [syncNonce] counts the
 * pages committed during the current drag (0 when this page is not committed), [stableKey] is the
 * pager's hold counter, and [isTransitionLeader] is true for the pager's current page.
 */
data class PageItemStatus(
    val syncNonce: Long,
    val stableKey: Long,
    val isTransitionLeader: Boolean,
)
