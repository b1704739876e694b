/*
 * Forwards a guest-auth event's id, type and params to AemAnalytics.
 */
package app.navigation

import app.analytics.AemAnalytics

object AnalyticsTracker {

    fun track(
        event: GuestAuthAnalyticsEvent,
    ) {
        AemAnalytics.trackEvent(event.eventId, event.eventType, event.params)
    }
}
