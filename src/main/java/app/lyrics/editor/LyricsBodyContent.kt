/*
 * Renders the scrollable lyrics body as a padded column around a height-capped box, with a
 * placeholder and the editor field inside it, edge fades and a scrollbar laid over the field, and
 * the generating indicator below the box when the overlay is shown. renderBody reads the scroll
 * state on each composition and uses two effects: one resets the scroll to the top when scrolling
 * is not possible, and one jumps to the end while the overlay is shown. The box's measured height
 * is written into bodyHeightState by onSizeChanged and read back as the scrollbar viewport. The
 * caller owns every state object, and this class shares them with the field content.
 */
package app.lyrics.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.generation.GenerationStore
import app.generation.LyricsEditor
import app.resources.AppStrings
import dialog.DeveloperInteractionModifiers
import music.create.LyricsDraftState

/**
 * Holds no state of its own; every MutableState here belongs to the caller, and this class only
 * reads or writes it.
 */
internal class LyricsBodyContent(
    private val scrollState: ScrollState,
    private val hasOverlay: Boolean,
    private val density: Density,
    private val bodyHeightState: MutableState<Int>,
    private val draftState: LyricsDraftState,
    private val editor: LyricsEditor,
    private val focusRequester: FocusRequester,
    private val bringIntoViewRequester: BringIntoViewRequester,
    private val textFieldValue: TextFieldValue,
    private val cursorAlpha: State<Float>,
    private val generationStore: GenerationStore,
    private val editorValue: MutableState<LyricsEditorInputState>,
    private val focusedState: MutableState<Boolean>,
    private val keyboardState: MutableState<Boolean>,
    private val layoutResultState: MutableState<TextLayoutResult?>,
) {
    @Composable
    fun renderBody(boxWithConstraints: BoxWithConstraintsScope) {
        val maxValue = scrollState.maxValue
        // The scroll offset and range are read during composition, so this config is rebuilt
        // whenever either changes.
        val scrollConfig = textScrollState(scrollState.value, maxValue)
        val maxHeight = boxWithConstraints.constraints.maxHeight
        val canScroll = scrollConfig.canScroll()
        // Keyed on the viewport height and on scrollability, so it reruns when either changes;
        // once scrolling is off it returns the offset to 0, because the disabled verticalScroll
        // below can no longer move stale content back into view.
        LaunchedEffect(maxHeight, canScroll) {
            if (!scrollConfig.canScroll()) {
                scrollState.scrollTo(0)
            }
        }
        // Keyed on maxValue as well, so while the overlay is shown, each growth of the scroll
        // range scrolls to the new end and keeps the last lines visible.
        LaunchedEffect(hasOverlay, maxValue) {
            if (hasOverlay) {
                scrollState.scrollTo(maxValue)
            }
        }
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag("create_lyrics_body")
                    .padding(horizontal = 16.dp)
                    .padding(
                        top = sp8,
                        bottom = if (hasOverlay) 0.dp else sp12,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Height left for the text after the column padding and, with the overlay, the indicator below it.
            val bodyHeight = remainingScrollDistance(
                total = maxHeight,
                offset = with(density) { sp8.roundToPx() + (if (hasOverlay) 0.dp else sp12).roundToPx() + if (hasOverlay) sp4.roundToPx() + sp24.roundToPx() else 0 },
            )
            val textHeight = with(density) { bodyHeight.toDp() }
            // Without the overlay the box gets a minimum equal to its maximum, so it always takes
            // the full text height; with the overlay it may shrink to its content, up to the same
            // cap.
            val minHeight = if (hasOverlay) 0.dp else textHeight
            Box(
                modifier =
                    DeveloperInteractionModifiers
                        .markInteractive(
                            Modifier
                                .fillMaxWidth()
                                .testTag("create_lyrics_text_anchor"),
                        ).heightIn(min = minHeight, max = textHeight)
                        .onSizeChanged { size -> storeBodyHeight(bodyHeightState, size) },
                contentAlignment = Alignment.TopStart,
            ) {
                // Only this inner box scrolls; the fades and the scrollbar are siblings in the
                // outer box, so they stay fixed over the viewport.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .verticalScroll(scrollState, enabled = scrollConfig.canScroll()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Drawn at the same top-start spot as the field, so the placeholder appears
                    // behind an empty editor.
                    if (!draftState.hasText) {
                        Text(
                            text = stringResource(AppStrings.lyricsPlaceholder),
                            color = sectionChipColor(),
                            style = bodyTextStyle(),
                        )
                    }
                    val history = editor.getHistory()
                    // Pastes inside the field are reported to the editor history through
                    // markPastePending.
                    ProvidePlatformPasteDetection(
                        onPaste = history::markPastePending,
                    ) {
                        // The field is enabled only while the overlay is shown, and it is given
                        // minHeight, so without the overlay it fills the full text height.
                        LyricsEditorFieldContent(
                            fieldEnabled = hasOverlay,
                            height = minHeight,
                            focusRequester = focusRequester,
                            controller = editor,
                            bringIntoView = bringIntoViewRequester,
                            value = textFieldValue,
                            cursorAlpha = cursorAlpha,
                            generation = generationStore,
                            editorValue = editorValue,
                            focusFlag = focusedState,
                            keyboardFlag = keyboardState,
                            layoutResult = layoutResultState,
                        ).composeContent()
                    }
                }
                // Gets plain numbers read from scrollState, so the fades recompose on every scroll
                // change.
                CreateTextScrollEdgeFades(
                    scrollState = scrollState.value,
                    scrollMax = scrollState.maxValue,
                    fadeColor = screenBackground(),
                    topFadeTestTag = "create_lyrics_page_top_fade",
                    bottomFadeTestTag = "create_lyrics_page_bottom_fade",
                )
                // Before the first measurement the stored height is still 0, so the computed
                // bodyHeight serves as the viewport until onSizeChanged reports a positive height.
                CreateComposerVerticalScrollbar(
                    scrollState = scrollState,
                    viewportPx = (if (readIntValue(bodyHeightState) > 0) readIntValue(bodyHeightState) else bodyHeight).toFloat(),
                    testTag = "create_lyrics_page_scrollbar",
                )
            }
            // These two items are added only with the overlay, matching the extra terms in the
            // offset subtracted above.
            if (hasOverlay) {
                Spacer(modifier = Modifier.height(sp4))
                GeneratingLineIndicator()
            }
        }
    }

    /**
     * Writes only when the measured height differs, so repeated layout passes with the same size
     * leave the state as it is.
     */
    private fun storeBodyHeight(state: MutableState<Int>, size: IntSize) {
        if (readIntValue(state) != size.height) writeIntValue(state, size.height)
    }

    private fun readIntValue(state: MutableState<Int>): Int = state.value

    private fun writeIntValue(state: MutableState<Int>, value: Int) {
        state.value = value
    }
}
