/*
 * Lays out the lyrics editor page as one column: a top bar with close, title, an optional delete
 * and Done; a body taking the remaining height, drawn by LyricsBodyContent; and a bottom bar with
 * undo, redo, the character count and the AI button. Taps go to the LyricsEditor passed in, while
 * enabled flags and which confirmation shows come from the UiState. The field text sits in a local
 * holder that is rewritten whenever the state's count changes. Top-level declarations here take
 * the JVM class name LyricsEditorScreenContent.
 */
@file:JvmName("LyricsEditorScreenContent")

package app.lyrics.editor

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppIcon
import app.design.IconType
import app.design.noRippleClickable
import app.generation.GenerationStore
import app.generation.LyricsEditor
import app.generation.UiState
import app.resources.ResourceIds
import dialog.HHConfirmDialog

/**
 * Grey shared by Done, the AI button and both toolbar texts whenever they are disabled.
 */
private val toolbarDisabledColor = Color(0xFF434343)

/**
 * The custom-lyrics editor of the create flow: the text with its history, undo and redo, the
 * character count, AI lyric writing, and the quit, replace and delete confirmations.
 *
 * @param libraryRepository the editor's actions.
 * @param membershipStatus the editor's state: its text history, dialogs and the line-by-line reveal.
 * @param generationStore the create flow's draft, whose saved lyrics this editor replaces.
 */
@Composable
internal fun LyricsEditorScreen(
    libraryRepository: LyricsEditor,
    membershipStatus: UiState,
    generationStore: GenerationStore,
    onOpenTrimmer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // sheet and draft are plain aliases for the state passed in and its settings, read again on
    // every recomposition.
    val sheet = membershipStatus
    val draft = sheet.settings
    // True while lines are being revealed; the field then shows sheet.title instead of the draft
    // text, and the body gets this flag as hasOverlay.
    val revealing = sheet.isVisible
    // Read once per composition; it disables delete, Done and AI directly and is passed to
    // canRewind and canAdvance for undo and redo.
    val busy = libraryRepository.isBusy()

    // remember has no key, so the holder is built once with the caret collapsed after the last
    // character (a 12-character draft puts it at 12); later state changes are pushed in by the
    // effect below.
    val editorValue = remember {
        mutableStateOf(LyricsEditorInputState(TextFieldValue(draft.text, TextRange(draft.text.length))))
    }
    // count is bumped by every change the editor makes itself (undo, redo, a suggestion, each
    // revealed line); the field then shows the revealed text or the history's text.
    LaunchedEffect(sheet.count) {
        // Keyed on count alone, so edits that leave count unchanged do not rewrite the field; when
        // count does change, the effect relaunches with the sheet of that composition.
        editorValue.value = editorValue.value.withText(if (sheet.isVisible) sheet.title else sheet.settings.text)
    }

    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // These holders are remembered here and handed to LyricsBodyContent, so whatever it stores in
    // them (body height starting at 0, focus, keyboard, last text layout) outlives each
    // recomposition.
    val bodyHeight = remember { mutableStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val focused = remember { mutableStateOf(false) }
    val keyboard = remember { mutableStateOf(false) }
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    // The caret is drawn while the alpha is at least 0.5: half a second on, half a second off.
    val cursorAlpha = rememberInfiniteTransition(label = "lyrics_cursor").animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // Holding 1 until 499 ms and dropping to 0 at 500 makes a hard blink, not a fade:
                // alpha is 1 at 250 ms and 0 at 750 ms, and Restart snaps it back to 1 at each
                // 1000 ms cycle.
                durationMillis = 1000
                1f at 499
                0f at 500
            },
            repeatMode = RepeatMode.Restart,
        ),
        label = "lyrics_cursor_alpha",
    )

    // The union takes the larger inset per side, so with a 48 px navigation bar and a 900 px open
    // keyboard the bottom padding is 900 px and the bottom bar sits above the keyboard.
    Column(
        modifier = modifier
            .background(screenBackground())
            .noRippleClickable(onClick = {})
            .windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.navigationBars).union(WindowInsets.ime))
            .testTag("create_lyrics_page"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Close has no enabled flag, so onQuit stays reachable while busy.
            AppIcon(
                type = IconType.Close,
                size = 24.dp,
                tint = LyricsEditorScreenKt.textColor,
                modifier = Modifier
                    .noRippleClickable(onClick = libraryRepository::onQuit)
                    .testTag("create_lyrics_quit"),
            )
            // weight(1f) gives the title the leftover width, pushing Delete and Done to the end of
            // the bar.
            Text(
                text = stringResource(ResourceIds.lyricsBlockTitle),
                style = LyricsEditorScreenKt.titleTextStyle,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = sp12),
            )
            // Saved lyrics of the draft can be deleted from here, after a confirmation.
            if (generationStore.getLyrics().isNotBlank()) {
                // The condition reads the store's saved lyrics, not the text being edited, so
                // Delete can show while the field is empty.
                Text(
                    text = stringResource(ResourceIds.lyricsEditorDelete),
                    style = LyricsEditorScreenKt.titleTextStyle,
                    modifier = Modifier
                        .noRippleClickable(enabled = !busy, onClick = libraryRepository::showUnsavedDialog)
                        .padding(horizontal = sp12)
                        .testTag("create_lyrics_delete"),
                )
            }
            // Done and AI share one gate: the draft has text and nothing is busy; when enabled,
            // Done is drawn in the orange errorColor.
            Text(
                text = stringResource(ResourceIds.lyricsEditorDone),
                style = LyricsEditorScreenKt.titleTextStyle.copy(
                    color = if (draft.hasText && !busy) LyricsEditorScreenKt.errorColor else toolbarDisabledColor,
                ),
                modifier = Modifier
                    .noRippleClickable(enabled = draft.hasText && !busy) { libraryRepository.onGenerateClick() }
                    .testTag("create_lyrics_done"),
            )
        }

        // weight(1f) gives the body all height between the two bars; renderBody receives this
        // BoxWithConstraintsScope, so it can read the body's maximum width and height.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // Receives both the current TextFieldValue and the editorValue holder itself, plus the
            // draft and the store.
            LyricsBodyContent(
                scrollState = scrollState,
                hasOverlay = revealing,
                density = density,
                bodyHeightState = bodyHeight,
                draftState = draft,
                editor = libraryRepository,
                focusRequester = focusRequester,
                bringIntoViewRequester = bringIntoViewRequester,
                textFieldValue = editorValue.value.value,
                cursorAlpha = cursorAlpha,
                generationStore = generationStore,
                editorValue = editorValue,
                focusedState = focused,
                keyboardState = keyboard,
                layoutResultState = layoutResult,
            ).renderBody(this)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = sp8),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sp8),
        ) {
            // Whether undo and redo are enabled is decided by the state from busy, not by this
            // screen.
            LyricsToolbarText(
                label = stringResource(ResourceIds.lyricsEditorUndo),
                enabled = sheet.canRewind(busy),
                testTag = "create_lyrics_undo",
                onClick = libraryRepository::undo,
            )
            LyricsToolbarText(
                label = stringResource(ResourceIds.lyricsEditorRedo),
                enabled = sheet.canAdvance(busy),
                testTag = "create_lyrics_redo",
                onClick = libraryRepository::redo,
            )
            // The count is String.length in UTF-16 units, so a character outside the Basic
            // Multilingual Plane, such as most emoji, counts as 2.
            LyricsCharacterCount(count = draft.text.length, enabled = draft.hasText)
            // Pushes the AI button to the right end of the bar.
            Spacer(Modifier.weight(1f))
            Text(
                text = stringResource(ResourceIds.lyricsEditorAi),
                color = if (draft.hasText && !busy) LyricsEditorScreenKt.textColor else toolbarDisabledColor,
                fontSize = 14.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF242424))
                    .noRippleClickable(enabled = draft.hasText && !busy, onClick = libraryRepository::generateAiLyrics)
                    .padding(horizontal = sp12, vertical = 6.dp)
                    .testTag("create_lyrics_ai"),
            )
        }
    }

    // Unsaved edits on quit.
    if (sheet.isLoading) {
        // Each confirmation is composed outside the Column while its own flag on sheet is true;
        // the three flags are checked independently.
        HHConfirmDialog(
            title = stringResource(ResourceIds.lyricsEditorQuitTitle),
            onConfirm = libraryRepository::discardAndQuit,
            onDismiss = libraryRepository::hideQuitDialog,
            confirmText = stringResource(ResourceIds.lyricsEditorDiscard),
            dismissText = stringResource(ResourceIds.cancel),
            confirmTag = "create_lyrics_quit_confirm",
            cancelTag = "create_lyrics_quit_cancel",
        )
    }
    // Saving over lyrics the draft already has.
    if (sheet.isEnabled) {
        HHConfirmDialog(
            title = stringResource(ResourceIds.lyricsEditorReplaceTitle),
            onConfirm = libraryRepository::confirmDelete,
            onDismiss = libraryRepository::hideDeleteDialog,
            confirmText = stringResource(ResourceIds.lyricsEditorReplace),
            dismissText = stringResource(ResourceIds.cancel),
            confirmTag = "create_lyrics_replace_confirm",
            cancelTag = "create_lyrics_replace_cancel",
        )
    }
    // Deleting the draft's saved lyrics.
    if (sheet.isExpanded) {
        HHConfirmDialog(
            title = stringResource(ResourceIds.lyricsEditorDeleteTitle),
            onConfirm = libraryRepository::clearLyrics,
            onDismiss = libraryRepository::hideSaveDialog,
            confirmText = stringResource(ResourceIds.lyricsEditorDelete),
            dismissText = stringResource(ResourceIds.cancel),
            confirmTag = "create_lyrics_delete_confirm",
            cancelTag = "create_lyrics_delete_cancel",
        )
    }
}

/**
 * Shared look of undo and redo: the label turns grey when disabled, and the same enabled flag is
 * handed to noRippleClickable.
 */
@Composable
private fun LyricsToolbarText(label: String, enabled: Boolean, testTag: String, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (enabled) LyricsEditorScreenKt.textColor else toolbarDisabledColor,
        fontSize = 14.sp,
        modifier = Modifier
            .noRippleClickable(enabled = enabled, onClick = onClick)
            .padding(vertical = sp4)
            .testTag(testTag),
    )
}
