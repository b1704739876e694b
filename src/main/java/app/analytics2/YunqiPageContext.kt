/*
 * Builds activities_share events for yunqi pages. The private constructor makes create the only
 * entry point, so every instance has one of two page names.
 */
package app.analytics2

class YunqiPageContext private constructor(
    private val scope: String,
    private val pageName: String,
    private val sourceId: String?
) {
    fun toShareEvent(channel: String) = BusinessTelemetryEvent(
        eventId = "activities_share",
        type = EventType.System,
        dimensions = buildMap {
            // c1 to c3 are always present; c4 appears only for the player page, which carries a
            // source id.
            put("c1", scope)
            put("c2", pageName)
            put("c3", channel)
            sourceId?.let { put("c4", it) }
        }
    )

    companion object {
        fun create(scope: String?, pageName: String?, sourceId: String?): YunqiPageContext? {
            if (scope != "yunqi") return null
            when (pageName) {
                "yunqi_activity_page" -> return YunqiPageContext(scope, pageName, null)
                "yunqi_player_page" -> {
                    // The player page requires a non-blank sourceId, while the activity page
                    // ignores it.
                    val validSourceId = sourceId?.takeIf { it.isNotBlank() } ?: return null
                    return YunqiPageContext(scope, pageName, validSourceId)
                }
            }
            return null
        }
    }
}
