package app.analytics2

/**
 * The reporter [TelemetryHub] sends to: user binding, diagnostic log entries and business events.
 */
interface AnalyticsProvider {
    /** Binds later events to [userId]; [accountInfo] is the account's segment or other detail. */
    fun updateUserAccount(userId: String?, accountInfo: String?)

    fun recordEntry(entry: DiagnosticLogEntry)

    fun trackEvent(event: BusinessTelemetryEvent)

    /** Ends the current reporting session, so the events after it start a new one. */
    fun flush()
}
