package billing

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The app-wide cache of purchase API answers. A successful answer is kept for the life of the
 * process under its key and result type; failures are not kept, so the next call asks again.
 */
object ApplicationScopes {
    private val mutex = Mutex()
    private val answers = mutableMapOf<Pair<String, KType>, ApiState<*>>()

    suspend inline fun <reified T> call(
        key: String,
        noinline block: suspend () -> ApiState<T>,
    ): ApiState<T> = call(key, typeOf<T>(), block)

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> call(
        key: String,
        type: KType,
        block: suspend () -> ApiState<T>,
    ): ApiState<T> {
        val cacheKey = key to type
        mutex.withLock { answers[cacheKey] }?.let { return it as ApiState<T> }
        val answer = block()
        if (answer.success) mutex.withLock { answers[cacheKey] = answer }
        return answer
    }
}
