/*
 * Renders the lyrics editor as a text field that draws its own cursor and feeds edits, focus
 * changes and layouts into state holders owned by the caller. Accepted edits update editorValue
 * and then the controller; rejected ones only clear the history's pending paste marker.
 * onTextLayout stores each layout in layoutResult, and drawCursor reads it back together with
 * focusFlag and cursorAlpha on every draw, so no cursor appears before the first layout.
 */
package app.lyrics.editor

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import app.generation.GenerationStore
import app.generation.LyricsEditor
import dialog.dismissOnLinkClick as dismissSheet

internal class LyricsEditorFieldContent(
    private val fieldEnabled: Boolean,
    private val height: Dp,
    private val focusRequester: FocusRequester,
    private val controller: LyricsEditor,
    private val bringIntoView: BringIntoViewRequester,
    private val value: TextFieldValue,
    private val cursorAlpha: State<Float>,
    private val generation: GenerationStore,
    private val editorValue: MutableState<LyricsEditorInputState>,
    private val focusFlag: MutableState<Boolean>,
    private val keyboardFlag: MutableState<Boolean>,
    private val layoutResult: MutableState<TextLayoutResult?>,
) {
    /**
     * Both enabled and readOnly come from fieldEnabled through TextFieldPolicy, and text colour
     * switches to the accent colour while the generation store reports editing.
     */
    @Composable
    fun composeContent() {
        val enabled = TextFieldPolicy.isEnabled(fieldEnabled)
        val readOnly = TextFieldPolicy.isReadOnly(fieldEnabled)
        @Suppress("DEPRECATION")
        BasicTextField(
            onValueChange = { onTextValueChanged(fieldEnabled, controller, editorValue, it) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = height)
                    .focusRequester(focusRequester)
                    .onFocusChanged { onFocusChanged(controller, fieldEnabled, focusFlag, keyboardFlag, it) }
                    .bringIntoViewRequester(bringIntoView)
                    .drawWithContent { drawCursor(fieldEnabled, value, layoutResult, focusFlag, cursorAlpha) }
                    .testTag("create_lyrics_editor")
                    .dismissSheet(getEditorValueState(editorValue).programmaticText),
            value = value,
            enabled = enabled,
            readOnly = readOnly,
            textStyle =
                getEditorTextStyle().copy(
                    color = if (generation.isEditing()) getAccentColor() else getEditorTextColor(),
                ),
            cursorBrush = SolidColor(Color.Transparent),
            onTextLayout = { onTextLayoutChanged(layoutResult, it) },
        )
    }

    /**
     * Here flag is fieldEnabled. The save indicator is switched only when focus actually differs
     * from focusFlag, so repeated callbacks with an unchanged state do not toggle it again.
     */
    private fun onFocusChanged(
        controller: LyricsEditor,
        flag: Boolean,
        focusFlag: MutableState<Boolean>,
        keyboardFlag: MutableState<Boolean>,
        focusState: FocusState,
    ) {
        val focused = focusState.isFocused
        if (focused != isFocusedFlag(focusFlag)) {
            setFocusedFlag(focusFlag, focused)
            controller.setSaveIndicator(focused)
        }
        // While fieldEnabled is false, keyboardFlag follows focus on every callback, repeats
        // included; otherwise it is left as it was.
        if (!flag) setKeyboardFlag(keyboardFlag, focused)
    }

    // The field's own cursor brush is transparent; the cursor is drawn here instead.
    private fun ContentDrawScope.drawCursor(
        flag: Boolean,
        value: TextFieldValue,
        layoutState: MutableState<TextLayoutResult?>,
        focusFlag: MutableState<Boolean>,
        cursorAlpha: State<Float>,
    ) {
        // Text is drawn first so the cursor rectangle is painted over it.
        drawContent()
        val result = getLayoutResult(layoutState) ?: return
        // No cursor when fieldEnabled is true, the field is unfocused, a range is selected, or the
        // blink alpha is below half; alpha 0.7 draws it, 0.3 hides it.
        if (
            flag ||
            !isFocusedFlag(focusFlag) ||
            !value.selection.collapsed ||
            readFloatState(cursorAlpha) < 0.5f
        ) {
            return
        }
        // Clamping keeps the offset inside the laid-out text even when value and the stored layout
        // differ in length; a selection end of 12 against 10 laid-out characters becomes 10.
        val offset = value.selection.end.coerceIn(0, result.layoutInput.text.length)

        val cursorRect = result.getCursorRect(offset)
        val line = result.getLineForOffset(offset)
        val lineTop = result.getLineTop(line)
        val lineBottom = result.getLineBottom(line)
        // The cursor is gap tall and centred in its line, then moved down by the border width
        // unless the text is empty; with lineTop 100, lineBottom 140 and gap 20, top is 110 plus
        // the border.
        val gap = getLargeSpacing().toPx()
        val top =
            lineTop + (lineBottom - lineTop - gap) / 2f +
                (if (value.text.isEmpty()) 0f else getBorderWidth().toPx())

        // Only the horizontal position comes from getCursorRect; width is a hairline and height is
        // the spacing value.
        drawRect(
            color = getTextColor(),
            topLeft = Offset(cursorRect.left, top),
            size = Size(getHairlineWidth().toPx(), gap),
        )
    }

    private fun onTextValueChanged(
        flag: Boolean,
        controller: LyricsEditor,
        editorValue: MutableState<LyricsEditorInputState>,
        value: TextFieldValue,
    ) {
        // A rejected edit drops the history's pending paste marker (the paste did not land) and
        // never reaches editorValue or the controller.
        if (!TextFieldPolicy.acceptsInput(flag)) {
            controller.getHistory().clearPastePending()
            return
        }
        // editorValue is updated before the controller hears of the change; the second argument is
        // true while an input method composition is still open.
        setEditorValue(editorValue, getEditorValueState(editorValue).withValue(value))
        controller.onTextChanged(value.text, value.composition != null)
    }

    private fun onTextLayoutChanged(
        layoutState: MutableState<TextLayoutResult?>,
        result: TextLayoutResult,
    ) {
        // This stored layout is what drawCursor reads on the next draw.
        setLayoutResult(layoutState, result)
    }

    private fun getEditorValueState(state: MutableState<LyricsEditorInputState>): LyricsEditorInputState = state.value

    private fun setEditorValue(state: MutableState<LyricsEditorInputState>, value: LyricsEditorInputState) {
        state.value = value
    }

    private fun isFocusedFlag(state: MutableState<Boolean>): Boolean = state.value

    private fun setFocusedFlag(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun setKeyboardFlag(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun getLayoutResult(state: MutableState<TextLayoutResult?>): TextLayoutResult? = state.value

    private fun setLayoutResult(state: MutableState<TextLayoutResult?>, value: TextLayoutResult) {
        state.value = value
    }

    /**
     * Because drawCursor reads cursorAlpha inside the draw lambda, a change to it invalidates
     * drawing rather than recomposing the field.
     */
    private fun readFloatState(state: State<Float>): Float = state.value
}
