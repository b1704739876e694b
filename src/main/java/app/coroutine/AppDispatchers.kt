package app.coroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The dispatchers the share setup runs its blocking SDK calls on. */
object AppDispatchers {
    /** Blocking I/O and SDK calls. */
    @JvmStatic
    fun io(): CoroutineDispatcher = Dispatchers.IO
}

/** Runs a block on a given dispatcher and suspends until it returns. */
object CoroutineLauncher {
    suspend fun <T> runOn(dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> T): T =
        withContext(dispatcher, block)
}
