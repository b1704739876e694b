/*
 * Builds serif text styles from an integer sp size, a font weight and an italic flag.
 */
package app.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object SerifTextStyles {
    /**
     * For example, serifTextStyle(20) gives 20.sp, SemiBold, upright serif text. Colour and line
     * height stay unset.
     */
    fun serifTextStyle(
        size: Int,
        weight: FontWeight = FontWeight.SemiBold,
        italic: Boolean = false,
    ): TextStyle =
        TextStyle(
            fontSize = size.sp,
            fontWeight = weight,
            fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
            fontFamily = FontFamily.Serif,
        )
}
