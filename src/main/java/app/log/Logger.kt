package app.log

/**
 * The app logger as an object the share, media and player code calls directly (Java through
 * INSTANCE). Every call goes to [AppLogger]; log writes at the info level.
 */
object Logger {
    /** The underlying [app.log.AppLogger], for callers that name it through Logger. */
    @JvmField
    val AppLogger: app.log.AppLogger = app.log.AppLogger

    fun d(tag: String, message: String) = AppLogger.debug(tag, message)

    @JvmOverloads
    fun debug(tag: String, message: String, throwable: Throwable? = null) = AppLogger.debug(tag, message, throwable)

    fun log(tag: String, message: String) = AppLogger.info(tag, message)

    @JvmOverloads
    fun info(tag: String, message: String, throwable: Throwable? = null) = AppLogger.info(tag, message, throwable)

    @JvmOverloads
    fun warn(tag: String, message: String, throwable: Throwable? = null) = AppLogger.warn(tag, message, throwable)

    @JvmOverloads
    fun e(tag: String, message: String, throwable: Throwable? = null) = AppLogger.error(tag, message, throwable)

    @JvmOverloads
    fun error(tag: String, message: String, throwable: Throwable? = null) = AppLogger.error(tag, message, throwable)
}
