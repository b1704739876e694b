/*
 * A plain value holder for one analytics event, built by GuestAuthAnalytics.
 */
package app.navigation

data class GuestAuthAnalyticsEvent(
    val eventId: String,
    val eventType: String,
    val params: Map<String, String>
)
