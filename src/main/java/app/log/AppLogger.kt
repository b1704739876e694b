package app.log

import log.AccessMode
import log.AndroidLogger

/**
 * The app's tagged logger. Every level is written to logcat through [AndroidLogger]; trace is the
 * verbose level, logError the error level. A call with a null throwable logs the message alone.
 */
object AppLogger {
    private val sink: AccessMode = AndroidLogger()

    @JvmStatic
    fun trace(tag: String, message: String) = sink.verbose(tag, message)

    @JvmStatic
    fun d(tag: String, message: String) = debug(tag, message)

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, message: String, throwable: Throwable? = null) =
        if (throwable == null) sink.debug(tag, message) else sink.debug(tag, message, throwable)

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, message: String, throwable: Throwable? = null) =
        if (throwable == null) sink.info(tag, message) else sink.info(tag, message, throwable)

    @JvmStatic
    @JvmOverloads
    fun warn(tag: String, message: String, throwable: Throwable? = null) =
        if (throwable == null) sink.warn(tag, message) else sink.warn(tag, message, throwable)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, message: String, throwable: Throwable? = null) = error(tag, message, throwable)

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, throwable: Throwable? = null) =
        if (throwable == null) sink.error(tag, message) else sink.error(tag, message, throwable)

    @JvmStatic
    @JvmOverloads
    fun logError(tag: String, message: String, throwable: Throwable? = null) = error(tag, message, throwable)
}

/** The same logger under the short name some callers use. */
typealias AppLog = AppLogger
