/*
 * Reads Orange config values and returns the caller's default whenever consent is missing, the SDK
 * throws or the value is null. getInt, getLong and getBoolean all parse the text that getString
 * returns. Each Subscription pairs a callback with one OConfigListener, and its registration is
 * handed to ConsentStore.runWhenConsented. The isPending and isRegistered flags are guarded by the
 * subscription's own lock, which lets unsubscribe win even if it runs before registration.
 */
package app.orange

import android.os.SystemClock
import android.util.Log
import app.device2.ConsentStore
import com.taobao.orange.OConfigListener
import com.taobao.orange.OrangeConfig

object RemoteConfig {
    /**
     * 首次读取时才求值，之后一直使用该值。
     */
    private val batchRotationLazy = lazy { readBatchRotationFlag() }
    val isBatchRotationEnabled: Boolean get() = batchRotationLazy.value

    private fun readBatchRotationFlag(): Boolean = getBoolean(
        namespace = "happyMusicAndroid",
        key = "enable_recommendation_refresh_batch_rotation",
        defaultValue = true,
    )

	/**
	 * The default is passed as text and parsed back, so an absent value gives the default. Text
	 * that does not parse, such as "12a", also falls back to the default.
	 */
	fun getInt(namespace: String, key: String, defaultValue: Int): Int =
		getString(namespace, key, defaultValue.toString()).toIntOrNull() ?: defaultValue

    fun getLong(namespace: String, key: String, defaultValue: Long): Long =
        getString(namespace, key, defaultValue.toString()).toLongOrNull() ?: defaultValue

    fun getBoolean(namespace: String, key: String, defaultValue: Boolean): Boolean {
        val raw = getString(namespace, key, defaultValue.toString())
        // Only exactly "true" or "false" parse. Values such as "TRUE" or "1" give defaultValue.
        return raw.toBooleanStrictOrNull() ?: defaultValue
    }

    /** 返回某个 namespace 下全部 key 的快照。 */
    fun getAll(namespace: String): Map<String, String> {
        if (!ConsentStore.allowsReporting()) return emptyMap()
        return try {
            OrangeConfig.getInstance().getConfigs(namespace) ?: emptyMap()
        } catch (t: Throwable) {
            Log.w("HHRemoteConfig", "getConfigs($namespace) failed: ${t.message}")
            emptyMap()
        }
    }

    /**
     * 请求 Orange 立即检查配置更新，并记录这次强制刷新的时间。
     */
    fun refresh() {
        if (!ConsentStore.allowsReporting()) return
        // The timestamp is recorded even if forceCheckUpdate threw, because forceRefresh catches
        // and logs the exception itself.
        forceRefresh()
        synchronized(RemoteConfig) {
            lastForcedRefresh = SystemClock.elapsedRealtime()
        }
    }

    /** 订阅一个或多个 namespace 的配置变更，返回可用于反注册的句柄。 */
    fun subscribe(namespaces: Array<String>, onUpdate: (String) -> Unit): Subscription {
        // The array is copied so later changes by the caller cannot alter the namespaces used for
        // both register and unregister.
        val sub = Subscription(namespaces.copyOf(), onUpdate)
        ConsentStore.runWhenConsented { registerIfEnabled(sub) }
        return sub
    }

    /** 反注册之前通过 [subscribe] 创建的订阅。 */
    fun unsubscribe(subscription: Subscription) {
        // Setting isPending stops a registration that has not run yet. Clearing callback silences
        // listener calls already in flight. The SDK unregister happens only if registration
        // succeeded.
        synchronized(subscription) {
            subscription.isPending = true
            subscription.callback = null
            if (!subscription.isRegistered || !ConsentStore.allowsReporting()) return
            subscription.isRegistered = false
            try {
                OrangeConfig.getInstance()
                    .unregisterListener(subscription.namespaces, subscription.listener)
            } catch (t: Throwable) {
                Log.w("HHRemoteConfig", "unregisterListener failed: ${t.message}")
            }
        }
    }

    private var lastForcedRefresh: Long = Long.MIN_VALUE

    /** 一次配置变更订阅；回调参数为发生变更的 namespace 名字。 */
    class Subscription(
        val namespaces: Array<String>,
        onUpdate: (String) -> Unit,
    ) {
        /**
         * Volatile so a listener thread sees the null written by unsubscribe. The two flags below
         * are read and written only under the subscription's lock.
         */
        @Volatile
        var callback: ((String) -> Unit)? = onUpdate
        var isPending: Boolean = false
        var isRegistered: Boolean = false
        val listener = OConfigListener { namespace, _ ->
            dispatchUpdate(namespace)
        }

        private fun dispatchUpdate(namespace: String) {
            if (!ConsentStore.allowsReporting()) return
            callback?.invoke(namespace)
        }
    }

    /**
     * isRegistered is set before the SDK call and reset if the call throws, so unsubscribe
     * unregisters only a listener that was registered.
     */
    private fun registerIfEnabled(subscription: Subscription) {
        synchronized(subscription) {
            if (subscription.isPending || !ConsentStore.allowsReporting()) return
            subscription.isRegistered = true
            try {
                OrangeConfig.getInstance().registerListener(
                    subscription.namespaces,
                    subscription.listener,
                    true,
                )
            } catch (t: Throwable) {
                subscription.isRegistered = false
                Log.w("HHRemoteConfig", "registerListener failed: ${t.message}")
            }
        }
    }


    private fun forceRefresh() {
        if (!ConsentStore.allowsReporting()) return
        try {
            OrangeConfig.getInstance().forceCheckUpdate()
            Log.i("HHRemoteConfig", "forceCheckUpdate requested")
        } catch (t: Throwable) {
            Log.w("HHRemoteConfig", "forceCheckUpdate failed: ${t.message}")
        }
    }

    fun getString(namespace: String, key: String, defaultValue: String): String {
        if (!ConsentStore.allowsReporting()) return defaultValue
        return try {
            OrangeConfig.getInstance().getConfig(namespace, key, defaultValue) ?: defaultValue
        } catch (t: Throwable) {
            Log.w("HHRemoteConfig", "getString($namespace, $key) failed: ${t.message}")
            defaultValue
        }
    }
}
