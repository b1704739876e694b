package app.profile2

import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub

/** Page views of pages the shell reaches without a screen of their own, such as an activity landing. */
class ShellPageTracker {
    /** Enters the page and reports its view, as a tracked screen does when shown. */
    fun track(pageName: String) {
        TelemetryHub.track(AnalyticsEvents.pageView(PageTracker.instance.enterPage(pageName)))
    }
}
