package app.update

/** The outcome of one update check by AppUpdateManager. */
sealed interface RemoteUpdateCheckResult {
    /** Privacy consent is not complete yet, or the remote manifest is not ready. */
    data object Deferred : RemoteUpdateCheckResult

    /** A check ran less than five minutes ago. */
    data object Throttled : RemoteUpdateCheckResult

    /** The manifest is disabled or offers no newer version. */
    data object UpToDate : RemoteUpdateCheckResult

    data class Available(val update: RemoteAppUpdate) : RemoteUpdateCheckResult

    data class Error(val cause: Throwable) : RemoteUpdateCheckResult
}
