/*
 * Holds the current page context across threads and derives the create_song context from it,
 * falling back to base params when no page is set.
 */
package app.analytics2

object PageContextHolder {
    @Volatile private var current: PageTelemetryContext? = null

    fun buildCreateContext(songId: String?, templateId: String?): PageTelemetryContext {
        val parent = current
        val sid = songId?.trim()?.takeIf { it.isNotEmpty() }; val tid = templateId?.trim()?.takeIf { it.isNotEmpty() }
        // Keeps popular_template only when the parent is the player page showing the same trimmed
        // song and template ids.
        val isPopularParent = parent?.enterFrom == "popular_template" && parent.pageName == "player" && parent.songId == sid && parent.templateId == tid
        return PageTelemetryContext("create_song", "create", parent?.tabName, parent?.pageName, if (isPopularParent) "popular_template" else NavigationSourceResolver.resolveSource(parent?.pageName, "create_song"), songId = sid, templateId = tid)
    }

    fun getCurrentParams(): Map<String, String> = current?.toAnalyticsMap() ?: BaseParams.asMap()

    fun getCurrentPageName(): String? = current?.pageName

    fun setCurrent(ctx: PageTelemetryContext?) { current = ctx }
}
