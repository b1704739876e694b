package app.profile.ui

import androidx.compose.ui.graphics.Color
import app.design.AppTheme2

/** Colours of the about screen. */
internal object AboutColors {
    /** The app version line. */
    val versionColor: Color = AppTheme2.DarkColors.textMuted
}
