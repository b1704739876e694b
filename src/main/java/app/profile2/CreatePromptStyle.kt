package app.profile2

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppTheme2

/**
 * Spacing, text and colours of the Create page's prompt editor (CreatePromptEditorContent) and of
 * its input (TextInputInterceptContent), including the custom caret: 2dp wide, 12dp tall, in the
 * error colour.
 */
internal object CreatePromptStyle {
    val horizontalPadding = 16.dp
    val verticalPadding = 12.dp
    val itemHeight = 12.dp
    val xSmallSpacing = 4.dp
    val smallSpacing = 2.dp
    val mediumSpacing = 12.dp
    val largeSpacing = 2.dp
    val menuItemSpacing = 8.dp
    val errorColor = AppTheme2.error
    val textStyle = TextStyle(fontSize = 16.sp, lineHeight = 24.sp)
    val activeTint = AppTheme2.DarkColors.textPrimary
    /** The hint's colour while the prompt is empty. */
    val popupTintColor = AppTheme2.DarkColors.textFaint
}
