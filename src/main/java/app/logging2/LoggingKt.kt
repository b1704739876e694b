/*
 * Chooses the Ktor client's default logger once, lazily. On a runtime that has android.util.Log
 * and no real SLF4J binding, it logs through that class; otherwise it logs through SLF4J. Either
 * way, output passes through a length-limiting wrapper.
 */
package app.logging2

import io.ktor.client.HttpClient
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.MessageLengthLimitingLogger
import org.slf4j.LoggerFactory
import org.slf4j.helpers.NOPLoggerFactory
import org.slf4j.Logger as Slf4jLogger

private val defaultLogger by lazy { createDefaultLogger() }

private fun createDefaultLogger(): Logger {
    val fallback = Logger.Companion.createLogger()
    val logClass = try {
        Class.forName("android.util.Log")
    } catch (e: ClassNotFoundException) {
        // On a runtime without android.util.Log, the SLF4J logger is used directly.
        return MessageLengthLimitingLogger(delegate = fallback)
    }
    // Logcat is used only when SLF4J has no real binding
    val platformLogger = LoggerFactory.getILoggerFactory()
    return if (platformLogger is NOPLoggerFactory) {
        MessageLengthLimitingLogger(delegate = AndroidLogSink(logClass, fallback))
    } else {
        MessageLengthLimitingLogger(delegate = fallback)
    }
}

fun Logger.Companion.createLogger(): Logger = object : Logger {
    // Every message is logged at info level under the HttpClient class's logger name.
    private val underline: Slf4jLogger = LoggerFactory.getLogger(HttpClient::class.java)!!

    override fun log(message: String) {
        underline.info(message)
    }
}
