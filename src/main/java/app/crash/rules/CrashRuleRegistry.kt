/*
 * Keeps exception rules in registration order and returns the first one that claims a throwable.
 * The lookup is skipped when an OutOfMemoryError appears within the first 16 links of the cause
 * chain.
 */
package app.crash.rules

import java.util.concurrent.CopyOnWriteArrayList

class CrashRuleRegistry {
    private val consumers = CopyOnWriteArrayList<ExceptionRule>()

    fun register(consumer: ExceptionRule) {
        consumers += consumer
    }

    fun findConsumer(throwable: Throwable?): ExceptionRule? {
        if (isOutOfMemory(throwable)) {
            return null
        }
        return consumers.firstOrNull { rule ->
            try {
                rule.matches(throwable)
            } catch (_: Throwable) {
                false
            }
        }
    }

    private fun isOutOfMemory(throwable: Throwable?): Boolean {
        var cause = throwable
        var depth = 0
        while (cause != null && depth < 16) {
            if (cause is OutOfMemoryError) return true
            cause = cause.cause
            depth++
        }
        return false
    }
}
