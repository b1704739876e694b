package app.devicephone

import app.deeplink.Market
import app.logging.BillingLoggers
import app.logging.Logger

/**
 * Single-use. begin takes effect only once, and finish returns a completion only once.
 */
public class LaunchSession(
    public val market: Market,
    logger: Logger? = null,
) {
    private val logger: Logger = logger ?: BillingLoggers.instance.defaultLogger()

    private var started: Boolean = false

    public var mode: BackgroundMode = BackgroundMode.WAITING_FOR_SESSION
        private set

    public var completion: LaunchCompletion? = null
        private set

    public val isFinished: Boolean
        get() = completion != null

    public companion object {
    }

    public fun begin(sessionState: SessionState): Boolean {
        app.logging.DiagnosticLogs("LaunchSession", "begin: started=$started")
        // A repeat call returns false and leaves the mode unchanged.
        if (started) return false

        started = true
        mode = sessionState.toBackgroundMode()
        logger.info("LaunchSession", "begin: market=$market, mode=$mode")
        return true
    }

    /**
     * The mode changes only while it is still WAITING_FOR_SESSION. Before begin, after finish, or
     * once a definite mode is set, the current mode is returned unchanged.
     */
    public fun resolve(sessionState: SessionState): BackgroundMode {
        app.logging.DiagnosticLogs("LaunchSession", "resolve: started=$started, finished=$isFinished, mode=$mode")
        if (!started) return mode
        if (isFinished) return mode
        if (mode != BackgroundMode.WAITING_FOR_SESSION) return mode

        mode = sessionState.toBackgroundMode()
        logger.info("LaunchSession", "resolve: mode=$mode")
        return mode
    }

    public fun finish(
        sessionState: SessionState,
        reason: PlaybackStopReason,
    ): LaunchCompletion? {
        app.logging.DiagnosticLogs("LaunchSession", "finish: started=$started, finished=$isFinished, reason=$reason")
        // Returns null before begin and on every call after the first completion.
        if (!started) return null
        if (isFinished) return null

        val destination =
            when (sessionState) {
                // Only Denied depends on the market. Unknown goes to HOME, the same as Granted.
                SessionState.Denied ->
                    when (market) {
                        Market.MAINLAND -> LoginScreen.MAINLAND_LOGIN
                        Market.OVERSEAS -> LoginScreen.OVERSEAS_LOGIN
                    }
                is SessionState.Granted,
                SessionState.Unknown,
                -> LoginScreen.HOME
            }

        return LaunchCompletion(destination = destination, reason = reason).also {
            completion = it
            logger.info("LaunchSession", "finish: destination=$destination, reason=$reason")
        }
    }

    private fun SessionState.toBackgroundMode(): BackgroundMode =
        when (this) {
            SessionState.Denied -> BackgroundMode.INTRO_VIDEO
            is SessionState.Granted -> BackgroundMode.STATIC_IMAGE
            SessionState.Unknown -> BackgroundMode.WAITING_FOR_SESSION
        }
}
