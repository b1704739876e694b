/*
 * Composes the scrollable prompt editor of the create screen. It has an optional cover row for the
 * draft's first reference, an optional play-template tag with a small marker drawn beside it, and
 * the text input area with a hint while the prompt is empty. Every piece of state is a holder
 * passed in by the caller, which this class reads and writes through small helpers, so the caller
 * sees the tag size, marker bounds, dirty flag and selection that layout and clicks produce. The
 * tag's measured size feeds both the marker's draw offset and its stored window bounds, and the
 * text area itself is delegated to TextInputInterceptContent inside paste detection.
 */
package app.profile2

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import app.AppServices
import app.image.CachedAsyncImage
import app.design.PlayTemplateTag
import app.design.noRippleClickable
import app.lyrics.editor.ProvidePlatformPasteDetection
import app.lyrics.editor.ScrollConfig
import app.resources.AppStrings
import dialog.dismissById as dismissOverlay
import dialog.markInteractive as markOverlayAnchor
import music.create.CreatePlayTemplateBinding

/**
 * Several holders serve two roles: suppressIcon also makes the input read-only, and
 * submitEnabledState both gates the marker and is passed to the input as isFocused.
 */
internal class CreatePromptEditorContent(
    private val focusRequester: FocusRequester,
    private val scrollState: ScrollState,
    private val scrollConfig: ScrollConfig,
    private val showCover: Boolean,
    private val viewModel: AppShell,
    private val showPromptTag: Boolean,
    private val template: CreatePlayTemplateBinding?,
    private val anchorHeight: Dp,
    private val draftDirtyState: MutableState<Boolean>,
    private val textFieldValueState: MutableState<TextFieldValue>,
    private val density: Density,
    private val sizeState: MutableState<IntSize>,
    private val cursorRectState: MutableState<Rect?>,
    private val tagEnabled: Boolean,
    private val suppressIcon: Boolean,
    private val submitEnabledState: MutableState<Boolean>,
    private val progressState: State<Float>,
    private val textInputInterceptor: PlatformTextInputInterceptor,
    private val bringIntoViewRequester: BringIntoViewRequester,
    private val onFocusChange: (Boolean) -> Unit,
    private val textLayoutState: MutableState<TextLayoutResult?>,
) {

    @Composable
    fun renderContent() {
        // A tap anywhere in the column focuses the input, and scrolling is allowed only while
        // scrollConfig.canScroll() is true.
        val inputModifier = Modifier.fillMaxWidth()
            .noRippleClickable(
                onClick = { focusRequester.requestFocus() },
            )
            .verticalScroll(scrollState, enabled = scrollConfig.canScroll())
            .testTag("create_prompt_scroll")
            .dismissOverlay("create_prompt_input")

        Column(
            modifier = inputModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With a cover the column gets top padding, the cover row and an item-height gap;
            // without one, only a extra-small spacer.
            if (showCover) {
                Spacer(modifier = Modifier.height(getVerticalPadding()))
                entryCover(
                    viewModel = viewModel,
                    modifier = Modifier.padding(start = 16.dp),
                )
                Spacer(modifier = Modifier.height(getItemHeight()))
            } else {
                Spacer(modifier = Modifier.height(getXSmallSpacing()))
            }
            // The tag row needs both showPromptTag and a non-null template; clicking it runs
            // onClearClick, which keeps the text.
            if (showPromptTag && template != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().noRippleClickable(
                        onClick = { onClearClick(focusRequester, draftDirtyState, textFieldValueState) },
                    ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The Box's window position is combined with the tag size last stored in
                    // sizeState to compute the marker's window bounds.
                    Box(modifier = Modifier.onGloballyPositioned {
                        updateIconBounds(
                            density = density,
                            sizeState = sizeState,
                            cursorState = cursorRectState,
                            coords = it,
                        )
                    }, contentAlignment = Alignment.TopStart) {
                        PlayTemplateTag(
                            name = template.type,
                            label = AppServices.instance.resolve(template.bizId).orEmpty(),
                            modifier = Modifier.padding(start = 16.dp)
                                .onSizeChanged { updateEditorSize(sizeState, it) }
                                .testTag("create_play_template_tag"),
                            outlined = false,
                            active = tagEnabled,
                            description = template.bizId,
                        )
                        // The marker needs a dirty draft, submit enabled, no suppression and
                        // progress of at least 0.5; a progress of 0.49 keeps it hidden even when
                        // the other three hold.
                        val canShowIcon = isDraftDirty(draftDirtyState) && isSubmitEnabled(submitEnabledState) && !suppressIcon
                        if (canShowIcon && getProgress(progressState) >= 0.5F) {
                            Box(
                                modifier = Modifier.offset { computeIconOffset(sizeState, this) }
                                    .size(getSmallSpacing(), getMediumSpacing()).background(getErrorColor())
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(getMenuItemSpacing()))
            }
            Box(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = anchorHeight)
                    .testTag("create_prompt_text_anchor")
                    .markOverlayAnchor(),
                contentAlignment = Alignment.TopStart
            ) {
                // The hint follows the prompt held in createFlow, not textFieldValueState.
                if (viewModel.createFlow.getPrompt().isEmpty()) {
                    Text(
                        text = stringResource(AppStrings.createPromptHint),
                        modifier = Modifier.padding(horizontal = getHorizontalPadding()),
                        style = getTextStyle().copy(color = getPopupTintColor())
                    )
                }
                val tracker = viewModel.draftComposer.pendingRequests
                // A new PasteActionReference is made only when the pendingRequests instance
                // changes; otherwise recompositions reuse the remembered one.
                val contentOptions = remember(tracker) { PasteActionReference(tracker) }
                ProvidePlatformPasteDetection(
                    onPaste = contentOptions::invoke,
                ) {
                    TextInputInterceptContent(
                        interceptor = textInputInterceptor,
                        focusRequester = focusRequester,
                        bringIntoViewRequester = bringIntoViewRequester,
                        keyHandlingEnabled = showPromptTag,
                        backspaceHandlingEnabled = tagEnabled,
                        appShell = viewModel,
                        onFocusChange = onFocusChange,
                        readOnly = suppressIcon,
                        progress = progressState,
                        textFieldValue = textFieldValueState,
                        draftDirty = draftDirtyState,
                        isFocused = submitEnabledState,
                        textLayout = textLayoutState,
                    ).composeIntercepted()
                }
            }
        }
    }

    private fun updateEditorSize(state: MutableState<IntSize>, size: IntSize) {
        setEditorSize(state, size)
    }

    // Places the icon right after the template tag, vertically centered on it.
    private fun computeIconOffset(
        state: MutableState<IntSize>,
        density: Density,
    ): IntOffset {
        // With density 2, a 100px-wide tag gives x = 32 + 100 + 4 = 136; a 40px-tall tag and a
        // 24px icon give y = 8, and an icon taller than the tag gives y = 0.
        val editorSize = getEditorSize(state)
        val iconHeight = density.run { getMediumSpacing().roundToPx() }
        return IntOffset(
            x = density.run { 16.dp.roundToPx() } + editorSize.width + density.run { 2.dp.roundToPx() },
            y = ((editorSize.height - iconHeight) / 2).coerceAtLeast(0)
        )
    }

    // Stores the icon's bounds in window coordinates.
    private fun updateIconBounds(
        density: Density,
        sizeState: MutableState<IntSize>,
        cursorState: MutableState<Rect?>,
        coords: LayoutCoordinates,
    ) {
        // The marker's size is taken from the same spacing values used to draw it.
        val offset = coords.positionInWindow()
        val width = density.run { getSmallSpacing().toPx() }
        val height = density.run { getMediumSpacing().toPx() }
        val editorSize = getEditorSize(sizeState)
        val right = offset.x + density.run { 16.dp.toPx() } + editorSize.width + density.run { 2.dp.toPx() }
        // Vertical centring here uses the Box's own height, while computeIconOffset uses the
        // stored tag height.
        val top = offset.y + ((coords.size.height - height) / 2F).coerceAtLeast(0F)
        // The value named right is the marker's left edge; the Rect spans from it by the marker's
        // width and height.
        val cursorRect = Rect(right, top, right + width, top + height)
        setCursorRect(cursorState, cursorRect)
    }

    private fun onClearClick(
        requester: FocusRequester,
        draftState: MutableState<Boolean>,
        textState: MutableState<TextFieldValue>,
    ) {
        // The draft is marked dirty before focusing, and the cursor is collapsed to index 0 by
        // copying the value, so the text and composition stay as they were.
        setDraftDirty(draftState, true)
        requester.requestFocus()
        val currentValue = getTextFieldValue(textState)
        val newValue = currentValue.copy(selection = TextRange(0))
        setTextFieldValue(textState, newValue)
    }

    /**
     * These accessors only read or write value, adding no checks, so each read inside composition
     * subscribes to that holder.
     */
    private fun getEditorSize(state: MutableState<IntSize>): IntSize = state.value

    private fun setEditorSize(state: MutableState<IntSize>, size: IntSize) {
        state.value = size
    }

    private fun setCursorRect(state: MutableState<Rect?>, rect: Rect?) {
        state.value = rect
    }

    private fun isDraftDirty(state: MutableState<Boolean>): Boolean = state.value

    private fun setDraftDirty(state: MutableState<Boolean>, dirty: Boolean) {
        state.value = dirty
    }

    private fun isSubmitEnabled(state: MutableState<Boolean>): Boolean = state.value

    private fun getProgress(state: State<Float>): Float = state.value

    private fun getTextFieldValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

    private fun setTextFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
        state.value = value
    }

    /**
     * All style values come from CreatePromptStyle.
     */
    private fun getHorizontalPadding() = CreatePromptStyle.horizontalPadding
    private fun getVerticalPadding() = CreatePromptStyle.verticalPadding
    private fun getItemHeight() = CreatePromptStyle.itemHeight
    private fun getXSmallSpacing() = CreatePromptStyle.xSmallSpacing
    private fun getSmallSpacing() = CreatePromptStyle.smallSpacing
    private fun getMediumSpacing() = CreatePromptStyle.mediumSpacing
    private fun getMenuItemSpacing() = CreatePromptStyle.menuItemSpacing
    private fun getErrorColor() = CreatePromptStyle.errorColor
    private fun getTextStyle() = CreatePromptStyle.textStyle
    private fun getPopupTintColor() = CreatePromptStyle.popupTintColor
}

/**
 * The song the draft starts from (its first reference, as a recreate or a reference sets it): its
 * cover with its name beside it. Nothing is drawn while the draft has no reference.
 */
@Composable
private fun entryCover(viewModel: AppShell, modifier: Modifier) {
    val origin = viewModel.createFlow.getReferences().firstOrNull() ?: return
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CachedAsyncImage(
            url = origin.coverUrl,
            cacheNamespace = "cover",
            cacheKey = origin.songId ?: origin.name,
            contentDescription = origin.name,
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = origin.name,
            color = CreatePromptStyle.activeTint,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
