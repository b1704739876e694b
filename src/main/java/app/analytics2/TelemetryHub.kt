/*
 * Holds the active analytics reporter and the current page name and source, and forwards page
 * context, user binding, diagnostic entries and events to it. The fields are volatile, so each
 * thread reads the latest write. setReporter pushes the stored page context, so a reporter
 * installed later starts in sync. track puts the current PageContextHolder params underneath the
 * event's own params.
 */
package app.analytics2

object TelemetryHub {
    /** This object, for callers that reach it through an instance. */
    val instance: TelemetryHub
        get() = this

    @Volatile
    private var reporter: AnalyticsProvider = NoOpAnalytics

    @Volatile
    private var pageName: String? = null
    @Volatile
    private var pageSource: String? = null

    fun getReporter(): AnalyticsProvider = reporter

    fun setReporter(reporter: AnalyticsProvider) {
        this.reporter = reporter
        reporter.updatePageContext(pageName, pageSource)
    }

    /**
     * Rules for the source, applied after formatting: a null page clears it; the same page with no
     * source keeps the previous one; otherwise the new source replaces it, even when that source
     * is null.
     */
    fun setPage(pageName: String?, pageSource: String? = null) {
        val formattedPageName = TelemetryFormatter.format(pageName)
        val formattedPageSource = TelemetryFormatter.format(pageSource)
        val previousPageName = this.pageName
        this.pageName = formattedPageName
        this.pageSource = if (formattedPageName == null) {
            null
        } else if (
            formattedPageName == previousPageName &&
            formattedPageSource == null
        ) {
            // 调用方未显式传来源时，保留页面内状态修改前的入口来源。
            this.pageSource
        } else {
            // 页面已切换或调用方显式传来源，需要要么使用新的来源，要么清空旧来源。
            formattedPageSource
        }
        reporter.updatePageContext(this.pageName, this.pageSource)
    }

    /** Binds the reporter's later events to [userId]; null unbinds them. */
    fun setUserId(userId: String?) {
        reporter.updateUserAccount(userId, null)
    }

    fun recordEntry(entry: DiagnosticLogEntry) {
        reporter.recordEntry(entry)
    }

    fun track(event: BusinessTelemetryEvent) {
        val pageParams = PageContextHolder.getCurrentParams()
        reporter.trackEvent(event.copy(pageParams = pageParams + event.pageParams))
    }

    fun flush() {
        reporter.flush()
    }
}
