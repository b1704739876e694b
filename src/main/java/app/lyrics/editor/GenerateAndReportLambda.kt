/*
 * Publishes the work being edited and, once it is published, reports it through two callbacks. The
 * generating flag stays true only while the publish call is suspended. The share sheet is shown
 * after the generation callback and a yield, using values captured right after publishing.
 */
package app.lyrics.editor

import androidx.compose.runtime.MutableState
import app.download.ProfileWorkCoordinator
import app.profile.MySong
import kotlinx.coroutines.yield

suspend fun generateAndReport(
    profileWorkCoordinator: ProfileWorkCoordinator,
    onGeneration: () -> Unit,
    onShowShareSheet: (songId: String, title: String, workingMessage: String?, isPrivate: Boolean) -> Unit,
    isGenerating: MutableState<Boolean>,
    currentWork: MutableState<MySong>,
    titleValue: MutableState<String>,
    lyricsValue: MutableState<String>,
    stylePrompt: MutableState<String?>
) {
    isGenerating.value = true
    val mySongResult = profileWorkCoordinator.publish(
        work = currentWork.value, title = titleValue.value,
        cover = lyricsValue.value, coverUrl = stylePrompt.value
    )
    isGenerating.value = false
    if (mySongResult.isPublished) {
        // Prefers the current style prompt and falls back to the work's own coverUrl when the
        // prompt is null.
        val songSubModuleId = stylePrompt.value ?: currentWork.value.coverUrl
        val title = titleValue.value
        val songId = currentWork.value.songId
        // Title and song id were read before this callback runs, so the share sheet gets them even
        // if the callback changes these states.
        onGeneration.invoke()
        // Suspends once so other waiting coroutines can run before the share sheet opens.
        yield()
        onShowShareSheet.invoke(
            songId, title,
            songSubModuleId, !mySongResult.isVisible
        )
    }
}
