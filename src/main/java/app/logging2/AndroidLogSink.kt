/*
 * Forwards Ktor log messages to a static i(tag, message) method found by reflection on the given
 * class, and falls back to the supplied logger when that lookup fails or the call throws.
 */
package app.logging2

import io.ktor.client.plugins.logging.Logger
import java.lang.reflect.Method

internal class AndroidLogSink(
    logClass: Class<*>,
    private val fallback: Logger,
) : Logger {
    private val tag = "Ktor Client"
    private val logMethod: Method? = runCatching {
        logClass.getDeclaredMethod("i", String::class.java, String::class.java)
    }.getOrNull()

    override fun log(message: String) {
        val method = logMethod
        if (method == null) {
            fallback.log(message)
            return
        }

        runCatching {
            method.invoke(null, tag, message)
        }.getOrElse {
            fallback.log(message)
        }
    }
}
