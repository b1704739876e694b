/*
 * Keeps one creation-entry template snapshot per normalized account key and publishes the active
 * one through a state flow. fetch runs under the mutex. It drops cached data and throttle marks
 * when the account changes, and may reuse the cached snapshot on a day-throttle hit. Otherwise it
 * asks the repository and stores the result. consumeEntry and both prefetch methods launch on the
 * internal scope, so their effects land later but are serialized with fetch by the same mutex,
 * while shouldShowEntry reads without locking.
 */
package music.create

import app.logging.BillingLoggers
import app.logging.Logger
import app.share.result.Result2
import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.SupervisorJob

/**
 * 创作页入口状态的持有者：按账号缓存模板快照，并通过状态流对外暴露。
 */
class CreationHomeViewModel(
    private val repository: CreationHomeApi,
    private val throttle: HomeFetchThrottle,
    dispatchers: CoroutineDispatchers = DefaultDispatchers,
) {
    private val logger: Logger = BillingLoggers.logger()
    /**
     * SupervisorJob stops one failed launched job from cancelling the scope and every later
     * launch.
     */
    private val scope: CoroutineScope = CoroutineScope(dispatchers.default + SupervisorJob())
    private val mutex = Mutex()
    // 账号 key 的读取不加锁（shouldShowEntry 同步调用），写入仍在 mutex 内串行。
    @Volatile private var cachedAccountKey: String? = null

    private val state = MutableStateFlow(CreationHomeUiState())
    val stateFlow: StateFlow<CreationHomeUiState> = state.asStateFlow()

    /**
     * 清除当前账号缓存中的共享入口模板。
     *
     * 限流开关关闭时只记录跳过。
     */
    fun consumeEntry(accountId: String?) {
        if (!throttle.isThrottleEnabled()) {
            logDebug("consumeEntry: skipped, throttle disabled by debug switch")
            return
        }
        scope.launch {
            mutex.withLock {
                // Normalizing inside the lock makes " a " and "a" share one cache entry.
                val accountKey = normalizeAccountId(accountId)
                val current = cache[accountKey]
                // When the entry is absent or has no songs there is nothing to clear, so neither
                // the cache nor the state flow is touched.
                if (current?.songs.isNullOrEmpty()) {
                    return@withLock
                }
                // The cleared snapshot is Ready with an empty result, so shouldShowEntry then
                // returns false for this account.
                val updated = CreationHomeUiState(
                    phase = LoadStatus.Ready,
                    result = CreationHomeResult(false, emptyList()),
                )
                cache[accountKey] = updated
                state.value = updated
                logDebug("consumeEntry: local templates cleared")
            }
        }
    }

    /**
     * 读取当前账号是否应展示共享创作入口。
     *
     * 不持有 mutex，直接读取当前状态。
     */
    fun shouldShowEntry(accountId: String?): Boolean {
        // A null key means no fetch has stored an account yet, so the entry stays hidden.
        val cachedAccountKey = cachedAccountKey ?: return false
        // Example: after fetch("a"), shouldShowEntry(" b ") compares "a" with "b" and returns
        // false even if the state holds songs.
        if (cachedAccountKey != normalizeAccountId(accountId)) {
            return false
        }
        return state.value.hasSongs
    }

    /**
     * 拉取共享创作入口所需的服务端模板快照。
     *
     * throttled 为 true 时先检查本地天级标记，命中则复用缓存并跳过本轮请求。
     */
    suspend fun fetch(accountId: String?, throttled: Boolean): CreationHomeUiState = mutex.withLock {
        val accountKey = normalizeAccountId(accountId)
        // On an account switch the previous account's snapshots and throttle marks are discarded,
        // and observers see Loading before the throttle is checked.
        cachedAccountKey?.let { previous ->
            if (previous != accountKey) {
                logDebug("fetch: account switched, dropping cache and local throttle")
                cache.clear()
                throttle.clear()
                state.value = CreationHomeUiState(LoadStatus.Loading)
            }
        }
        cachedAccountKey = accountKey

        // The throttle is asked with the raw accountId, while the cache uses the normalized key.
        if (throttled && throttle.isThrottled(accountId)) {
            // On a throttle hit with nothing cached, an empty Ready snapshot is stored, so the
            // entry stays hidden without a request.
            val cached = cache[accountKey] ?: CreationHomeUiState(LoadStatus.Ready, CreationHomeResult(false, emptyList()))
            cache[accountKey] = cached
            state.value = cached
            logDebug("fetch: skipped by day throttle templates=${cached.songs.size} showEntry=${cached.hasSongs}")
            return cached
        }

        val current = cache[accountKey]
        // If a snapshot is already cached, observers keep seeing it during the request instead of
        // Loading.
        if (current == null) {
            state.value = CreationHomeUiState(LoadStatus.Loading)
        }

        logDebug("fetch: request throttled=$throttled")
        val next = requestTemplates()
        // Only a Ready result marks the day as fetched, so after a Failed result the next
        // throttled fetch requests again.
        if (next.phase == LoadStatus.Ready) {
            throttle.markFetched(accountId)
        }
        // A Failed snapshot still replaces the cached one, which hides templates fetched earlier
        // for this account.
        cache[accountKey] = next
        state.value = next
        logDebug("fetch: ${next.phase} templates=${next.songs.size} showEntry=${next.hasSongs}")
        return next
    }

    /**
     * 异步预热模板，不阻塞调用方；不检查天级限流。
     */
    fun prefetch(accountId: String?) {
        scope.launch {
            fetch(accountId, throttled = false)
        }
    }

    /**
     * 异步预热模板，并先检查天级限流。
     */
    fun prefetchForced(accountId: String?) {
        scope.launch {
            fetch(accountId, throttled = true)
        }
    }

    /**
     * 请求业务模板快照并把失败显式降级为空结果。
     */
    private suspend fun requestTemplates(): CreationHomeUiState {
        // A Failure is turned into a Failed snapshot with an empty result instead of being passed
        // on to fetch.
        return when (val result = repository.enter()) {
            is Result2.Success -> CreationHomeUiState(
                phase = LoadStatus.Ready,
                result = result.value,
            )
            is Result2.Failure -> {
                logWarning("fetch: enter failed error=${result.error}")
                CreationHomeUiState(
                    phase = LoadStatus.Failed,
                    result = CreationHomeResult(false, emptyList()),
                )
            }
        }
    }

    private fun logWarning(message: String) {
        // runCatching keeps a throwing logger from breaking fetch or the launched jobs.
        runCatching { logger.warning("CreationHome", message) }
    }

    private fun logDebug(message: String) {
        runCatching { logger.debug("CreationHome", message) }
    }

    /**
     * Entries are written only for the account of the latest fetch, and the map is cleared
     * whenever that account changes.
     */
    private val cache: MutableMap<String, CreationHomeUiState> = LinkedHashMap()

    private companion object {
        /**
         * 规范化账号 key：去除首尾空白，null 或空白统一为空字符串。
         */
        fun normalizeAccountId(accountId: String?): String = accountId?.trim()?.takeIf { value -> value.isNotEmpty() }.orEmpty()
    }
}
