package app.safeguard

import app.recovery.RecoveryReport

/** Receives the safeguard's crash, recovery and install events. */
interface CrashListener {
    /** The crash count reached the serial-crash threshold within the boot window. */
    fun onFatalCrash(count: Int, lastException: Throwable?)

    /** A lifecycle exception with no matching rule was kept from crashing the app. */
    fun onIntercepted(throwable: Throwable)

    /** The boot window passed without a crash; the crash count has been cleared. */
    fun onRecoveryRequested()

    /** A recovery plan ran for the crash count seen at boot. */
    fun onRecovery(report: RecoveryReport)

    /** The lifecycle hook could not be installed. */
    fun onInstallFailed(reason: Throwable)

    /** A rule consumed an exception at [source] instead of letting it crash the app. */
    fun onCrashConsumed(throwable: Throwable, source: CrashSite, ruleName: String)

    /** The main looper was restarted after a consumed exception, [count] times so far. */
    fun onLooperRestart(count: Int)
}
