/*
 * Stores the consent flag in SharedPreferences and holds work back until consent is given. init
 * must run first: grantConsent and cacheUrl throw if prefs is uninitialized, whereas isConsented
 * and getCachedUrl return false or null. grantConsent saves the flag, then flushPending runs the
 * queued blocks once, in the order they were queued.
 */
package app.device2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

internal object ConsentStore {
    /** The object itself, for Java callers that write ConsentStore.instance. */
    @JvmField val instance: ConsentStore = this

    private lateinit var prefs: SharedPreferences

    // 同意前挂起的回调，同意后依次执行
    private val pendingCallbacks = ArrayList<() -> Unit>()
    @Volatile
    private var flushed = false

    /** 按 key 缓存 URL */
    fun cacheUrl(key: String, url: String) {
        val p = prefs
        p.edit().putString("cached_$key", url).apply()
        Log.i("PrivacyConsent", "cached URL: $key=$url")
    }

    /** 同意状态确定后执行回调 —— 未同意时入队，已同意立即执行 */
    fun runWhenConsented(block: () -> Unit) {
        val runNow = synchronized(pendingCallbacks) {
            // Checking flushed as well as isConsented lets blocks run directly once the queue has
            // been drained, even if the stored flag is not readable as true.
            if (isConsented() || flushed) {
                true
            } else {
                pendingCallbacks.add(block)
                false
            }
        }
        if (runNow) block()
    }

    /** 读取按 key 缓存的 URL，尚未初始化时返回 null */
    fun getCachedUrl(key: String): String? {
        return if (::prefs.isInitialized) prefs.getString("cached_$key", null) else null
    }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("hh_privacy", Context.MODE_PRIVATE)
        Log.i("PrivacyConsent", "initialized, consented=${isConsented()}")
    }

    fun isConsented(): Boolean {
        if (!::prefs.isInitialized) return false
        return prefs.getBoolean("consented", false)
    }

    /** 已同意或挂起的回调已执行时返回 true */
    fun allowsReporting(): Boolean = isConsented() || flushed

    fun grantConsent() {
        // apply writes to disk asynchronously but updates the in-memory value at once, so
        // isConsented already returns true inside the callbacks flushed below.
        prefs.edit().putBoolean("consented", true).apply()
        Log.i("PrivacyConsent", "user consented")
        flushPending()
    }

    private fun flushPending() {
        if (flushed) return
        flushed = true
        val cbs: List<() -> Unit>
        synchronized(pendingCallbacks) {
            cbs = ArrayList(pendingCallbacks)
            pendingCallbacks.clear()
        }
        Log.i("PrivacyConsent", "executing ${cbs.size} pending callbacks")
        for (cb in cbs) cb()
    }
}
