package app.safeguard2

import android.os.Build
import android.os.IBinder

/**
 * Reflective invoker for `finishActivity` on the activity manager service.
 *
 * Looks up the `finishActivity` method on the resolved service object
 * (an exact name match first, then any name containing it) and invokes it
 * with the activity token as first argument, `0` as second argument and
 * default values (`0`, `false`, `0L` or `null`) for the rest.
 */
object ActivityFinishInvoker {

    /**
     * Invoke `finishActivity(token, 0, default, …)` on the resolved
     * activity manager service.
     *
     * @param token the activity binder taken from the crashing lifecycle
     *   message.
     * @param sdkInt the SDK level, used to pick how the activity manager
     *   service is obtained.
     */
    fun finishActivity(token: IBinder, sdkInt: Int) {
        val am = getActivityManager(sdkInt)
        // An exact name match always wins. A name that only contains "finishActivity" is used when
        // no exact match exists, and the first one reflection returns is taken.
        val method = am.javaClass.methods.firstOrNull { m ->
            m.name == "finishActivity"
        } ?: am.javaClass.methods
            .firstOrNull { m -> m.name.contains("finishActivity") }
            ?: error("finishActivity method not found on ${am.javaClass.name}")

        // Default-fill every arg past the first; the first is the
        // lifecycle-event's activity token.
        val params = method.parameterTypes
        // A matched method with no parameters makes args[0] throw. Callers catch Throwable and
        // report it as a failed finish.
        val args = arrayOfNulls<Any?>(params.size)
        args[0] = token
        // If the second parameter cannot take an Int, invoke throws IllegalArgumentException.
        if (params.size >= 2) args[1] = 0
        for (i in 2 until params.size) {
            args[i] = defaultValue(params[i])
        }
        method.invoke(am, *args)
    }

    private fun getActivityManager(sdkInt: Int): Any {
        // From API 26 the service comes from ActivityManager.getService; earlier levels use
        // ActivityManagerNative.getDefault.
        val svc = if (sdkInt >= Build.VERSION_CODES.O) {
            Class.forName("android.app.ActivityManager")
                .getMethod("getService")
                .invoke(null)
        } else {
            Class.forName("android.app.ActivityManagerNative")
                .getMethod("getDefault")
                .invoke(null)
        }
        return svc ?: error("activity manager service unavailable (sdkInt=$sdkInt)")
    }

    /**
     * Any other parameter type gets null, which invoke rejects for primitives not listed here.
     */
    private fun defaultValue(c: Class<*>): Any? = when {
        c == Int::class.javaPrimitiveType -> 0
        c == Boolean::class.javaPrimitiveType -> false
        c == Long::class.javaPrimitiveType -> 0L
        else -> null
    }
}
