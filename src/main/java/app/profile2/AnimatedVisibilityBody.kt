package app.profile2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.home2.Song
import app.player.ui.showSongDetailsSheet

/**
 * The details panel of the song held in sharedState, with its lyrics and prompt from the home
 * feed's song states. Nothing shows while no song is held; closing the panel clears it.
 */
@Composable
internal fun AnimatedVisibilityBody(sharedState: MutableState<Song?>, appShell: AppShell) {
    val song = sharedState.value ?: return
    showSongDetailsSheet(
        songStateManager = appShell.homeFeedRoute,
        song = song,
        onDismiss = { sharedState.value = null },
    )
}
