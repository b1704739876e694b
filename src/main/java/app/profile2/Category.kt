package app.profile2

/**
 * The Home page's sub-tabs. Selecting Explore from another sub-tab reloads the explore feed.
 */
enum class Category {
    Feed,
    Explore,
}

/** Deep links name the Home sub-tabs HomeTab. */
typealias HomeTab = Category

object CategoryDefaults {
    /** Home opens on the feed, the default sub-tab of the shell's callers. */
    fun defaultTab(): Category = Category.Feed
}
