package app.analytics2

/**
 * The reporter [TelemetryHub] sends to: user binding, diagnostic log entries and business events.
 */
interface AnalyticsProvider {
    /** Binds later events to [userId]; [accountInfo] is the account's segment or other detail. */
    fun updateUserAccount(userId: String?, accountInfo: String?)

    /** The current page and its entry source; a reporter that keeps no page context ignores it. */
    fun updatePageContext(pageName: String?, pageSource: String?) = Unit

    fun recordEntry(entry: DiagnosticLogEntry)

    fun trackEvent(event: BusinessTelemetryEvent)

    /** Ends the current reporting session, so the events after it start a new one. */
    fun flush()
}
