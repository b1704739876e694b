/*
 * Keeps a pull state in step with the caller's refreshing flag: pulling is disabled while the
 * caller refreshes, and a refresh started by a release settles once the caller finishes, or after
 * 400 ms if the caller never reports refreshing.
 */
package app.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
internal fun PullRefreshState.SyncRefreshing(refreshing: Boolean) {
    // Read inside the effect so that it sees the latest flag without restarting.
    val currentRefreshing = rememberUpdatedState(refreshing)
    isDisabled = refreshing

    LaunchedEffect(isRefreshing) {
        if (!isRefreshing) return@LaunchedEffect
        // Wait briefly for the caller to report refreshing; settle if it never does.
        val refreshReceivedBeforeSettle = withTimeoutOrNull(400L) {
            snapshotFlow { currentRefreshing.value }.first { it }
        }
        if (refreshReceivedBeforeSettle != true) {
            settle()
            return@LaunchedEffect
        }
        snapshotFlow { currentRefreshing.value }.first { it == false }
        settle()
    }
}
