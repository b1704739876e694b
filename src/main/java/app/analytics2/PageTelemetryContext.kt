/*
 * Describes one page view and flattens it into string analytics params layered over the base
 * params.
 */
package app.analytics2

data class PageTelemetryContext(
    val pageName: String,
    val tabName: String? = null,
    val enterFromTab: String? = null,
    val enterFromPage: String? = null,
    val enterFrom: String? = null,
    val playerType: String? = null,
    val songId: String? = null,
    val templateId: String? = null
) {
    /**
     * Construction throws IllegalArgumentException for any playerType other than null or template.
     */
    init {
        if (playerType != null) {
            require(playerType == "template") { "Unsupported player_type: $playerType" }
        }
    }

    /**
     * Trimmed non-blank fields override same-named base keys; null or blank fields are dropped, so
     * any base value for that key stays in place.
     */
    fun toAnalyticsMap(): Map<String, String> {
        return BaseParams.asMap() + listOf(
            "tab_name" to tabName,
            "page_name" to pageName,
            "enter_from_tab" to enterFromTab,
            "enter_from_page" to enterFromPage,
            "enter_from" to enterFrom,
            "player_type" to playerType,
            "song_id" to songId,
            "template_id" to templateId
        ).mapNotNull { (key, value) -> (value ?: return@mapNotNull null).trim()?.takeIf { it.isNotEmpty() }?.let { key to it } }.toMap()
    }
}
