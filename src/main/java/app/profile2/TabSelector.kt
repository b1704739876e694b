/*
 * Picks home tabs: Feed alone, or Feed then Explore when explore is enabled. A requested tab that
 * isn't available falls back to the first, which tabsFor always fills.
 */
package app.profile2

object TabSelector {
    fun tabsFor(exploreEnabled: Boolean): List<HomeTab> =
        if (exploreEnabled) listOf(HomeTab.Feed, HomeTab.Explore) else listOf(HomeTab.Feed)

    fun resolveTab(requested: HomeTab, availableTabs: List<HomeTab>): HomeTab {
        return requested.takeIf { it in availableTabs } ?: availableTabs.first()
    }

    fun hasMultipleTabs(availableTabs: List<HomeTab>): Boolean = availableTabs.size > 1
}
