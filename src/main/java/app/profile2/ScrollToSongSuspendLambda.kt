/*
 * Scrolls the works list to a song: it finds the item's position with findTabIndex under the
 * current sort order, scrolls there, then passes the id and timestamp to clearCurrentSongIfMatch.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import app.download.ProfileTab
import community.PlaylistSong
import kotlinx.coroutines.CoroutineScope

private class ScrollToSongSuspendLambda(
    private val song: String?,
    private val appShell: AppShell,
    private val items: List<PlaylistSong>,
    private val index: Int,
    private val listState: LazyListState,
    private val timestampMs: Long,
    private val sortOrderState: MutableState<SortOrder?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val trackId = song
        // Nothing happens for a null or blank id, or when another tab is open.
        if (trackId.isNullOrBlank() || appShell.userStore.tab != ProfileTab.Works) {
            return
        }
        // A null result means no matching item, so the list neither scrolls nor clears.
        val tabIndex = findTabIndex(items, trackId, index, readSortOrder2(sortOrderState)) ?: return
        listState.scrollToItem(tabIndex)
        appShell.userStore.clearCurrentSongIfMatch(trackId, timestampMs)
    }
}
