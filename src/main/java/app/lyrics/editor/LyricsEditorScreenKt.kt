package app.lyrics.editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sizes, colours and text styles of the lyrics editor screen, shared by its body, field and
 * generating indicator.
 */
internal object LyricsEditorScreenKt {
    /** Height of the one-line controls under the text, the generating indicator among them. */
    val buttonHeight: Dp = 24.dp

    /** The orange of the character count and of the indicator's dots. */
    val errorColor: Color = Color(0xFFFE6849)

    val screenBackground: Color = Color(0xFF121212)

    val textColor: Color = Color(0xFFE8E8E8)

    /** Placeholder text, drawn under the empty field. */
    val placeholderColor: Color = Color(0xFF7D7D7D)

    val titleTextStyle: TextStyle = TextStyle(color = textColor, fontSize = 14.sp, lineHeight = 20.sp)

    val bodyTextStyle: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 28.sp, letterSpacing = 0.32.sp)

    /** Height of the drawn caret bar. */
    val caretHeight: Dp = 16.dp

    /** Downward shift of the caret on a line that has text. */
    val caretOffset: Dp = 1.dp

    val caretWidth: Dp = 1.5.dp
}

// Spacing steps of the editor layout.
internal val sp4: Dp = 4.dp
internal val sp8: Dp = 8.dp
internal val sp12: Dp = 12.dp
internal val sp24: Dp = 24.dp

internal fun sectionChipColor(): Color = LyricsEditorScreenKt.placeholderColor

internal fun bodyTextStyle(): TextStyle = LyricsEditorScreenKt.bodyTextStyle

internal fun screenBackground(): Color = LyricsEditorScreenKt.screenBackground

internal fun getEditorTextStyle(): TextStyle = LyricsEditorScreenKt.bodyTextStyle

/** Text colour while the lyrics are being generated. */
internal fun getAccentColor(): Color = LyricsEditorScreenKt.errorColor

internal fun getEditorTextColor(): Color = LyricsEditorScreenKt.textColor

internal fun getTextColor(): Color = LyricsEditorScreenKt.textColor

internal fun getLargeSpacing(): Dp = LyricsEditorScreenKt.caretHeight

internal fun getBorderWidth(): Dp = LyricsEditorScreenKt.caretOffset

internal fun getHairlineWidth(): Dp = LyricsEditorScreenKt.caretWidth

/**
 * While the field is locked (lyrics are being generated) it stays shown but takes no input; a
 * rejected edit goes to the paste tracker instead.
 */
internal object TextFieldPolicy {
    fun isEnabled(locked: Boolean): Boolean = !locked

    fun isReadOnly(locked: Boolean): Boolean = locked

    fun acceptsInput(locked: Boolean): Boolean = !locked
}
