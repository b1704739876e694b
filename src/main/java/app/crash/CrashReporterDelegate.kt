package app.crash

/**
 * A crash reporter held by [CrashDelegateHolder]: non-fatal exceptions, the user they belong to and
 * breadcrumbs.
 */
interface CrashReporterDelegate {
    fun reportException(throwable: Throwable, extraInfo: Map<String, String>)

    fun setUserInfo(userId: String?, userNickname: String?)

    fun addBreadcrumb(message: String, category: String)
}
