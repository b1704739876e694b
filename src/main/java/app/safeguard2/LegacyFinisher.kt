package app.safeguard2

import android.os.IBinder
import android.os.Message
import app.safeguard.Logger

/**
 * Finisher for SDK levels below API 28.
 *
 * Takes the activity token from `message.obj`: either `obj` is an
 * `IBinder` itself, or it is an object holding a `token` field, which is
 * read reflectively as a fallback.
 *
 * The SDK level is passed in through the constructor rather than read
 * from `Build.VERSION.SDK_INT` inside the finisher.
 */
class LegacyFinisher(
    private val sdkInt: Int,
    private val log: Logger,
) : ActivityFinisher {

    /**
     * Returning false makes the caller rethrow the original exception.
     */
    override fun finish(message: Message): Boolean {
        return try {
            val token = extractToken(message.obj)
            if (token == null) {
                log.warn("SafeguardFinisher", "finishActivity: token extraction failed (what=${message.what})")
                return false
            }
            // The constructor's sdkInt, not the device's level, decides how the activity manager
            // is obtained.
            ActivityFinishInvoker.finishActivity(token, sdkInt)
            log.warn("SafeguardFinisher", "finishActivity: crashing activity finished (what=${message.what})")
            true
        } catch (t: Throwable) {
            log.warn("SafeguardFinisher", "finishActivity failed (what=${message.what})", t)
            false
        }
    }

    /**
     * Yields null when obj is null or has no declared token field. It also yields null when that
     * field is not an IBinder. getDeclaredField does not search superclasses.
     */
    private fun extractToken(obj: Any?): IBinder? = when (obj) {
        null -> null
        is IBinder -> obj
        else -> runCatching {
            val tokenField = obj.javaClass.getDeclaredField("token")
                .apply { isAccessible = true }
            tokenField.get(obj) as? IBinder
        }.getOrNull()
    }
}
