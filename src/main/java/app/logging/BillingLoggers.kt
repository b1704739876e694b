package app.logging

/**
 * Hands out the [Logger] the billing, feed, song and creation code log through. Every name gives
 * the same logcat logger.
 */
object BillingLoggers {
    /** This object, for callers that reach it through an instance. */
    @JvmStatic
    val instance: BillingLoggers
        get() = this

    /** The logger of the sign-in and session code. */
    @JvmStatic
    val auth: Logger
        get() = LogcatLogger

    @JvmStatic
    fun logger(): Logger = LogcatLogger

    @JvmStatic
    fun defaultLogger(): Logger = LogcatLogger

    @JvmStatic
    fun default(): Logger = LogcatLogger

    @JvmStatic
    fun get(): Logger = LogcatLogger

    @JvmStatic
    fun create(): Logger = LogcatLogger

    @JvmStatic
    fun instance(): Logger = LogcatLogger
}
