/*
 * Shows a bottom-sheet form for the work in app.userStore.queuedSong, so the form appears while
 * that value is set and goes away once it is cleared. Five states are created per queued work:
 * first filled from the queued work, then replaced by the draft that loadDraft returns. The submit
 * button hands these states to generateAndReport as MutableState objects rather than as plain
 * values, so the call works with whatever the user has typed. The same close lambda handles both
 * dismissing the sheet and finishing the generation.
 */
package app.profile2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.HHBottomSheet
import app.design.noRippleClickable
import app.generation.DraftPublisher
import app.lyrics.editor.generateAndReport
import app.resources.ResourceIds
import app.share.api.ShareEntrySource
import app.share2.ShareSongSnapshot
import kotlinx.coroutines.launch

/**
 * The active colour is used for the title text, the cursor and the idle button label. The hint
 * colour is used only for the label while publishing is true.
 */
private val activeTextColor = Color(0xFFE8E8E8)
private val hintTextColor = Color(0xFF7D7D7D)

/**
 * The publish form, shown while a work is queued for it (ProfileState.queuedSong): the work's title,
 * prefilled from the server's publish form (DraftPublisher.loadDraft), and the publish button, which
 * runs generateAndReport; a published song closes the form and opens the share sheet.
 */
@Composable
fun PublishFormContent(app: AppShell) {
    // With nothing queued, the function returns before any state or sheet is created.
    val queued = app.userStore.queuedSong ?: return
    // Every state is keyed on queued, so a different queued work throws away the earlier edits and
    // resets the publishing flag to false.
    val work = remember(queued) { mutableStateOf(queued) }
    val title = remember(queued) { mutableStateOf(queued.title) }
    // A null coverMediaId is stored as an empty string, so this state is never null.
    val cover = remember(queued) { mutableStateOf(queued.coverMediaId.orEmpty()) }
    val coverUrl = remember(queued) { mutableStateOf(queued.coverUrl) }
    val publishing = remember(queued) { mutableStateOf(false) }
    // The title, cover and work are overwritten once the draft loads, so anything typed before
    // then is replaced by the draft's values.
    LaunchedEffect(queued) {
        val draft = DraftPublisher.loadDraft(queued)
        work.value = draft
        title.value = draft.title
        cover.value = draft.coverMediaId.orEmpty()
        coverUrl.value = draft.coverUrl
    }
    // Clearing queuedSong makes the next composition return at the guard above, which removes the
    // sheet.
    val close = { app.userStore.queuedSong = null }
    HHBottomSheet(
        onDismiss = close,
        skipPartiallyExpanded = true,
        containerColor = Color(0xFF121212),
        scrimColor = Color(0xB3020202),
        cornerRadius = 16,
        showDragHandle = false,
        sheetMaxWidth = Dp.Unspecified,
        testTag = "publish_form_backdrop",
    ) {
        Column(modifier = Modifier.fillMaxWidth().testTag("publish_form").padding(16.dp)) {
            // maxLines = 3 caps the field's height at three lines, not the length of the title.
            BasicTextField(
                value = title.value,
                onValueChange = { title.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF171717))
                    .padding(horizontal = 12.dp, vertical = 13.dp)
                    .testTag("publish_form_title"),
                textStyle = TextStyle(color = activeTextColor, fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium),
                maxLines = 3,
                cursorBrush = SolidColor(activeTextColor),
            )
            Spacer(modifier = Modifier.height(16.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFF2A2A2A))
                    .noRippleClickable(enabled = !publishing.value) {
                        // Taps are ignored while publishing is true, because the clickable's
                        // enabled flag reads that state.
                        app.scope.launch {
                            // The cover media id and cover URL states go in as lyricsValue and
                            // stylePrompt. The share snapshot reads audioUrl and durationMs from
                            // work.value when the share sheet is requested, which is the loaded
                            // draft once it has arrived.
                            generateAndReport(
                                app.playlistRouter,
                                onGeneration = close,
                                onShowShareSheet = { songId, songTitle, songCoverUrl, _ ->
                                    app.shareController.shareSongFrom(
                                        ShareSongSnapshot(songId, songTitle, songCoverUrl, work.value.audioUrl, durationMs = work.value.durationMs),
                                        ShareEntrySource.CREATE_RESULT,
                                    )
                                },
                                isGenerating = publishing,
                                currentWork = work,
                                titleValue = title,
                                lyricsValue = cover,
                                stylePrompt = coverUrl,
                            )
                        }
                    }
                    .testTag("publish_form_submit"),
                contentAlignment = Alignment.Center,
            ) {
                // The label dims to the hint colour while publishing is true.
                Text(
                    text = stringResource(ResourceIds.creationResultPublish),
                    color = if (publishing.value) hintTextColor else activeTextColor,
                    fontSize = 15.sp,
                )
            }
        }
    }
}
