/*
 * Wraps content in a Material 3 theme whose color scheme follows the system dark-mode setting,
 * choosing between two fixed palettes that set only primary, secondary and background.
 */
package app.resources

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colors not named here keep the Material 3 default values for the scheme.
 */
private val lightColors = lightColorScheme(
    primary = Color(0xFF005FCB),
    secondary = Color(0xFF5A5F70),
    background = Color(0xFFF6F8FF),
)

private val darkColors = darkColorScheme(
    primary = Color(0xFF9FC6FF),
    secondary = Color(0xFFC1C5DA),
    background = Color(0xFF11131C),
)

@Composable
fun HappyShrimpTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColors else lightColors,
        content = content,
    )
}
