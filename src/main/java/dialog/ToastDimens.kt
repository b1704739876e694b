/*
 * Holds the toast's fixed sizes and font sizes, and derives its content width and corner shape
 * from whether an action is shown.
 */
package dialog

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Toast metrics and text helpers. */
internal object ToastDimens {
    val maxWidth = 231.dp
    private val bottomMargin = 25.dp
    private val cornerRadius = 12.dp
    val horizontalPadding = 20.dp
    val smallSpacing = 13.dp
    val actionSpacing = 18.dp
    val actionPadding = 12.dp

    val messageFontSize = 14.sp
    val titleFontSize = 18.sp
    val letterSpacing = 0.28.sp

    /**
     * Without an action the width is 231 − 2×20 = 191 dp, and with one a further 30 dp is
     * reserved, giving 161 dp.
     */
    fun contentWidth(hasAction: Boolean): Dp =
        maxWidth - horizontalPadding * 2 - if (hasAction) actionSpacing + actionPadding else 0.dp

    /**
     * The value 50 is a percentage, which gives the toast pill-shaped ends when it has an action.
     */
    fun cornerShape(hasAction: Boolean): RoundedCornerShape =
        if (hasAction) RoundedCornerShape(50) else RoundedCornerShape(cornerRadius)

    fun fitsWidth(textWidth: Dp, hasAction: Boolean): Boolean =
        textWidth <= contentWidth(hasAction)

    /** Inserts a zero-width space after every character except line breaks. */
    fun withZeroWidthSpaces(message: String): String = buildString(message.length * 2) {
        // Each U+200B gives the line breaker a break point after every character, so unbroken text
        // can wrap, and "ab" becomes a, ZWSP, b, ZWSP; the doubled capacity fits exactly when the
        // message has no line breaks.
        message.forEach { character ->
            append(character)
            if (character != '\n') append('\u200B')
        }
    }
}
