package app.logging2

import io.ktor.client.HttpClient
import app.logging2.LoggerFactory
import org.slf4j.helpers.NOPLoggerFactory
import app.logging2.Logger as Slf4jLogger

/**
 * Built on first use, then shared by every caller.
 */
private val defaultLogger by lazy { createDefaultLogger() }

private fun createDefaultLogger(): Logger {
    val fallback = Logger.LoggerFactory.createLogger()
    // Without android.util.Log the SLF4J logger is always used.
    val logClass = try {
        Class.forName("android.util.Log")
    } catch (e: ClassNotFoundException) {
        return DelegatingLogger(delegate = fallback)
    }
    // Logcat is used only when SLF4J has no real binding
    val platformLogger = LoggerFactory.getILoggerFactory()
    return if (platformLogger is NOPLoggerFactory) {
        DelegatingLogger(delegate = AndroidLogSink(logClass, fallback))
    } else {
        DelegatingLogger(delegate = fallback)
    }
}

fun Logger.LoggerFactory.createLogger(): Logger = object : Logger {
    // Fails here if SLF4J returns no logger for HttpClient.
    private val underline: Slf4jLogger = LoggerFactory.getLogger(HttpClient::class.java)!!

    override fun log(message: String) {
        underline.info(message)
    }
}
