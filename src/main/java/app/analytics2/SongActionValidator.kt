/*
 * Validates a song action event: the action and surface must be in fixed sets, and the detail type
 * must fit what the action permits.
 */
package app.analytics2

object SongActionValidator {
    private val allowedActions = setOf(
        "save",
        "share",
        "download",
        "publish",
        "recreate",
        "regenerate",
        "reference",
        "dislike",
        "comment",
        "report",
    )

    /**
     * This set is public, unlike the other lookups, so callers can read the surface list.
     */
    val allowedSurfaces = setOf(
        "home_feed",
        "home_rank",
        "plaza",
        "work_detail",
        "playlists",
        "me",
        "profile",
        "player",
        "player_queue",
        "create",
        "create_player",
        "publish",
    )

    /**
     * Each action listed here requires one of its details, so "download" needs "mp3" or "wav" and
     * fails with a missing detail.
     */
    private val detailsByAction = mapOf(
        "save" to setOf("add", "remove"),
        "share" to setOf("clipboard", "link", "system"),
        "download" to setOf("mp3", "wav"),
        "dislike" to setOf("add", "remove"),
        "report" to setOf("song"),
    )

    fun validate(action: String, surface: String, detailType: String?) {
        // The action and surface are matched as given, while only the detail is trimmed.
        require(action in allowedActions) { "Undocumented song_action action: $action" }
        require(surface in allowedSurfaces) { "Undocumented song_action surface: $surface" }

        // An empty or whitespace-only detail counts as absent, so ("save", " add ") passes,
        // ("save", null) fails and ("comment", "x") fails.
        val normalizedDetailType = detailType?.trim()?.takeIf { it.isNotEmpty() }
        val allowedDetails = detailsByAction[action]
        // Actions without a detail set must not carry a detail at all.
        require(
            if (allowedDetails == null) normalizedDetailType == null
            else normalizedDetailType in allowedDetails,
        ) { "Undocumented song_action detail for $action: ${normalizedDetailType ?: "<empty>"}" }
    }
}
