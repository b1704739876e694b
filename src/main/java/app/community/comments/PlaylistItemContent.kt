/*
 * Draws the song at index as a row, then reports that index to onIndex through a launched effect.
 */
package app.community.comments

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.list.ListUiState
import community.PlaylistSong
import dialog.DeveloperInteractionModifiers

@Composable
fun PlaylistItemContent(
    songs: List<PlaylistSong>,
    selectedSongId: String?,
    enabled: Boolean,
    onItemClick: (Int) -> Unit,
    onSongAction: (PlaylistSong, Int) -> Unit,
    uiState: ListUiState,
    onIndex: (Int) -> Unit,
    scope: LazyItemScope,
    index: Int
) {
    // songs[index] throws if index is outside songs, so index must come from this same list.
    val song = songs[index]
    RecommendationSongRow(
        song = song,
        isCurrent = song.songId == selectedSongId,
        isPlaying = enabled,
        index = index,
        onSong = onItemClick,
        onMore = onSongAction,
        modifier = DeveloperInteractionModifiers.markInteractive(
            Modifier.padding(bottom = songRowSpacing)
        )
    )
    // Remembering on onIndex and index keeps one block across recompositions. The effect calls
    // onIndex(index) again only when the list size or index changes; for example, uiState.items
    // growing from 20 to 40 reports the index once more.
    val action = remember(onIndex, index) { LaunchedIndexAction(onIndex, index) }
    LaunchedEffect(uiState.items.size, index, block = action)
}
