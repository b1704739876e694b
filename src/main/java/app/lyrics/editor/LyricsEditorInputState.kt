/*
 * Tracks a text field value with the text last set in code, so programmatic edits can be told
 * apart from typing.
 */
package app.lyrics.editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

data class LyricsEditorInputState(
    val value: TextFieldValue,
    val programmaticText: String? = null
) {
    fun withText(text: String): LyricsEditorInputState {
        // Same text keeps the old selection.
        val nextValue = if (value.text == text) value else TextFieldValue(
            text = text,
            selection = TextRange(text.length)
        )
        return withValue(nextValue)
    }

    fun withValue(nextValue: TextFieldValue): LyricsEditorInputState {
        return copy(value = nextValue, programmaticText = nextValue.text)
    }

    fun withUserInput(nextValue: TextFieldValue): LyricsEditorInputState {
        // A selection-only change keeps the marker; any text edit clears it to null.
        val programmaticMarker = programmaticText.takeIf { nextValue.text == value.text }
        return copy(value = nextValue, programmaticText = programmaticMarker)
    }
}
