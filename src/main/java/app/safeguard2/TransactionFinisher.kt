package app.safeguard2

import android.app.servertransaction.ClientTransaction
import android.os.Build
import android.os.IBinder
import android.os.Message
import app.safeguard.Logger

/**
 * Finisher for API 28 and above.
 *
 * Looks for the activity token on `message.obj`: through
 * `ClientTransaction.getActivityToken()` first, then through a reflective
 * `getActivityToken()` method, then through a reflective `mActivityToken`
 * field.
 */
class TransactionFinisher(private val log: Logger) : ActivityFinisher {

    override fun finish(message: Message): Boolean {
        return try {
            // A message without obj has no token to find, so the caller rethrows.
            val obj = message.obj ?: return false
            val token = findActivityToken(obj)
            if (token == null) {
                log.warn("SafeguardFinisher", "finishActivity: activity token not found on ${obj.javaClass.name}")
                return false
            }
            // Uses the device SDK level directly, unlike LegacyFinisher, which takes its level
            // from the constructor.
            ActivityFinishInvoker.finishActivity(token, Build.VERSION.SDK_INT)
            log.warn("SafeguardFinisher", "finishActivity: crashing activity finished (transaction)")
            true
        } catch (t: Throwable) {
            log.warn("SafeguardFinisher", "finishActivity failed (what=${message.what})", t)
            false
        }
    }

    /**
     * Best-effort activity-token extraction. Tries in order:
     * 1. `obj is ClientTransaction` — its `getActivityToken()`.
     * 2. A declared `getActivityToken(): IBinder` method, called reflectively.
     * 3. A declared `mActivityToken` field, read reflectively.
     * Any failure along the way yields `null` for that step.
     */
    private fun findActivityToken(obj: Any): IBinder? =
        tokenFromTransaction(obj)
            ?: tokenFromMethod(obj)
            ?: tokenFromField(obj)

    /**
     * Catching Throwable makes a failing getter yield null, so the reflective fallbacks still run.
     */
    private fun tokenFromTransaction(obj: Any): IBinder? {
        // Direct path when obj is a ClientTransaction.
        return try {
            (obj as? ClientTransaction)?.getActivityToken()
        } catch (e: Throwable) { null }
    }

    /**
     * getDeclaredMethod sees only methods declared on obj's own class, not inherited ones. A
     * non-IBinder result yields null.
     */
    private fun tokenFromMethod(obj: Any): IBinder? = runCatching {
        val getToken = obj.javaClass.getDeclaredMethod("getActivityToken")
            .apply { isAccessible = true }
        getToken.invoke(obj) as? IBinder
    }.getOrNull()

    /**
     * getDeclaredField sees only fields declared on obj's own class. A non-IBinder value yields
     * null.
     */
    private fun tokenFromField(obj: Any): IBinder? = runCatching {
        val field = obj.javaClass.getDeclaredField("mActivityToken")
            .apply { isAccessible = true }
        field.get(obj) as? IBinder
    }.getOrNull()
}
