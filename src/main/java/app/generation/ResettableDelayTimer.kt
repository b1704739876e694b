/*
 * Exposes Compose-observable running state and count, with the reset done by a coroutine launched
 * in the caller's scope; cancel stops that coroutine and clears the flag at once.
 */
package app.generation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps [isRunning] set for [delayMillis] after each [start]; a new start cancels the pending reset.
 */
class ResettableDelayTimer(
    private val scope: CoroutineScope,
    private val delayMillis: Long = 5000L,
) {
    private var job: Job? = null
    var isRunning by mutableStateOf(false)
        private set

    var count by mutableIntStateOf(2)
        private set

    fun start(newCount: Int) {
        // Cancelling first keeps an earlier coroutine from clearing isRunning partway through the
        // new delay.
        job?.cancel()
        // A zero or negative count is stored as 1, e.g. start(-3) sets count to 1.
        count = newCount.coerceAtLeast(1)
        isRunning = true
        job = scope.launch {
            delay(delayMillis)
            isRunning = false
            job = null
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
        isRunning = false
    }

    companion object
}
