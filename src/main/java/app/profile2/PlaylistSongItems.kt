/*
 * Renders the song row for one lazy list index. It wires a tap to playback and the more button to
 * a pending action. Selection and pending action are MutableState that the caller passes in, so
 * writes here reach whoever reads them.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import app.design.AppResponsiveLayout
import app.list.ListUiState
import community.PlaylistSong

internal class PlaylistSongItems(
    private val songs: List<PlaylistSong>,
    private val listState: ListUiState,
    private val layout: AppResponsiveLayout,
    private val selectedSongId: MutableState<String?>,
    private val appShell: AppShell,
    private val pendingAction: MutableState<PlaylistSongAction?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = songs[index]
        // isLast checks listState.items, not songs. On a tap, a blank songId sets the selection to
        // null before playAt(index).
        PlaylistSongRow(
            song = song,
            key = "playlist-song-slot:$index",
            isLast = index == listState.items.lastIndex,
            horizontalPadding = layout.listContentInset + 2.dp,
            onClick = {
                selectedSongId.value = song.songId.takeIf { songId -> songId.isNotBlank() }
                appShell.feedController.playAt(index)
            },
            onMoreClick = { pendingAction.value = PlaylistSongAction(song, index) },
        )
        // Keyed on item count and index, so skipToIndex runs again when the list size changes or
        // the row's index changes.
        LaunchedEffect(listState.items.size, index) { appShell.createSession.skipToIndex(index) }
    }
}
