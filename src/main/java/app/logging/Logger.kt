package app.logging

/**
 * A tagged logger. Implementations write the four levels; log, d and warning are the short names
 * some callers use for info, debug and warn.
 */
interface Logger {
    fun error(tag: String, message: String, throwable: Throwable? = null)

    fun warn(tag: String, message: String, throwable: Throwable? = null)

    fun info(tag: String, message: String, throwable: Throwable? = null)

    fun debug(tag: String, message: String, throwable: Throwable? = null)

    fun log(tag: String, message: String) = info(tag, message)

    fun d(tag: String, message: String) = debug(tag, message)

    fun warning(tag: String, message: String) = warn(tag, message)

    /** Diagnostic lines: the detail written at the debug level of a given logger. */
    object DiagnosticLogs {
        fun log(logger: Logger, tag: String, message: String) = logger.debug(tag, message)
    }
}

/** Writes a diagnostic line through the default logger, at the debug level. */
fun DiagnosticLogs(tag: String, message: String) =
    Logger.DiagnosticLogs.log(BillingLoggers.defaultLogger(), tag, message)
