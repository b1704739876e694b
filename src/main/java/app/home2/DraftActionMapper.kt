package app.home2

import dialog.LoadState
import feed.ContentState

internal object DraftActionMapper {
    /** Maps a section's response status to the screen's load state, one to one. */
    fun toLoadState(state: ContentState): LoadState = when (state) {
        ContentState.CONTENT -> LoadState.Content
        ContentState.EMPTY -> LoadState.Empty
        ContentState.NETWORK_ERROR -> LoadState.NetworkError
        ContentState.ERROR -> LoadState.Error
    }
}
