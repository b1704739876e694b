/*
 * Renders the lyrics editor at full size over the shell's track store, lyrics sheet and create
 * flow; opening the trimmer sets the shared flag to true.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.lyrics.editor.LyricsEditorScreen

internal class CloseBatchContent(
    private val appShell: AppShell,
    private val state: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        val libraryRepository = appShell.trackStore
        val membershipStatus = appShell.lyricsSheet
        LyricsEditorScreen(
            libraryRepository = libraryRepository,
            membershipStatus = membershipStatus,
            generationStore = appShell.createFlow,
            onOpenTrimmer = { openBatch(state) },
            modifier = Modifier.fillMaxSize(),
        )
    }

    private fun openBatch(state: MutableState<Boolean>) {
        // Only ever sets true; nothing in this class resets the flag.
        state.value = true
    }
}
