/*
 * Keeps a server-minus-local clock offset in seconds, updated only when a response carries one of
 * two time-related retcodes, and adds it to local time on request; a mutex guards the offset
 * across coroutines.
 */
package app.network3

import io.ktor.http.Headers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Tracks the offset in seconds between server time and local time. */
class ServerTimeSync(
    private val localMillis: () -> Long,
) {
    private var serverOffsetSec: Long = 0
    private val mutex = Mutex()

    suspend fun syncTime(headers: Headers) {
        // A header counts only if it has exactly one value; an absent or repeated header ends the
        // sync without change.
        val retcode = headers.getAll("x-retcode")?.singleOrNull()?.trim() ?: return
        if (retcode != "FAIL_SYS_REQUEST_EXPIRED" && retcode != "FAIL_SYS_ILEGEL_TIME") {
            return
        }

        val systimeStr = headers.getAll("x-systime")?.singleOrNull()?.trim() ?: return
        val systimeSec = systimeStr.toLongOrNull() ?: return
        if (systimeSec <= 0 || systimeSec > MAX_REASONABLE_TIME) {
            return
        }

        mutex.withLock {
            // Example: a local time of 1,000,000 ms and a systime of 1030 give an offset of 30; at
            // 1,005,000 ms, currentServerTime returns 1035.
            serverOffsetSec = systimeSec - localMillis() / 1000
        }
    }

    suspend fun currentServerTime(): Long {
        return mutex.withLock {
            localMillis() / 1000 + serverOffsetSec
        }
    }

    private companion object {
        const val MAX_REASONABLE_TIME = 9_223_372_036_854_775L
    }
}
