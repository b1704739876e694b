/*
 * Sends the session store's user-id sets to a RemovedSongsCollector. The current set is sent again
 * whenever any watched list changes, so content that arrives later is also cleaned. combine waits
 * until both flows have emitted, and only the id set reaches the collector.
 */
package app.profile2

import androidx.compose.runtime.snapshotFlow
import app.AppServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

// Re-runs the cleanup whenever the removed user ids or any of the watched lists change.
fun AppShell.startStateSync(scope: CoroutineScope) {
    scope.launch {
        combine(
            AppServices.instance.sessionStore.getUserIds(),
            snapshotFlow {
                // snapshotFlow emits only when this list differs from the previous one, and the
                // toList copies make that comparison by content.
                listOf(
                    playlistStore.feedSongs.toList(),
                    playlistStore.items,
                    playlistStore.rankItems,
                    playlistStore.playlists,
                    appActions.state.items.toList(),
                    createSession.getState().sheetState.items,
                    userStore.playlists.toList(),
                    userStore.likedItems.toList(),
                    homeFeedState.meta,
                    homeFeedState.selected,
                    homeFeedState.queue,
                    playlistRepository.state.entries
                )
            }
        ) { authState, _ -> authState }.collect(RemovedSongsCollector(this@startStateSync))
    }
}
