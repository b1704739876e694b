package app.crash

/**
 * Entry point for crash reporting from app code; each call goes to the reporter installed in
 * [CrashDelegateHolder] at that moment.
 */
object CrashReporter {
    fun get(): CrashReporter = this

    fun recordNonFatal(throwable: Throwable, extraInfo: Map<String, String> = emptyMap()) {
        CrashDelegateHolder.delegate.reportException(throwable, extraInfo)
    }

    fun leaveBreadcrumb(message: String, category: String) {
        CrashDelegateHolder.delegate.addBreadcrumb(message, category)
    }
}
