package app.analytics2

/**
 * Params every page event starts from; [PageTelemetryContext.toAnalyticsMap] lays the page's own
 * fields over them. No field is common to all pages, so the map is empty and every page field
 * comes from the page context.
 */
object BaseParams {
    fun asMap(): Map<String, String> = emptyMap()
}
