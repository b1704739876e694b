/*
 * An AnalyticsProvider in which every method ignores its arguments and returns Unit, so nothing is
 * recorded, tracked or flushed.
 */
package app.analytics2

object NoOpAnalytics : AnalyticsProvider {
    override fun updateUserAccount(userId: String?, accountInfo: String?) = Unit

    override fun recordEntry(entry: DiagnosticLogEntry) = Unit

    override fun trackEvent(event: BusinessTelemetryEvent) = Unit

    override fun flush() = Unit
}
