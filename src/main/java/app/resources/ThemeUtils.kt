/*
 * Helpers that force dark-styled system bars on an activity and derive a night-mode context
 * regardless of the device setting.
 */
package app.resources

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat

// Draws edge-to-edge with transparent dark-style system bars and light bar icons.
fun ComponentActivity.setupSystemBars() {
    enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
    WindowCompat.getInsetsController(window, window.decorView).apply {
        isAppearanceLightStatusBars = false
        isAppearanceLightNavigationBars = false
    }
}

/**
 * Returns the receiver itself if it is already in night mode, otherwise a new context built from a
 * copied configuration.
 */
fun Context.withNightMode(): Context =
    if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
        this
    } else {
        val cfg = Configuration(resources.configuration).apply {
            // Clears only the night bits, keeping the UI mode type bits, then sets NIGHT_YES.
            uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or Configuration.UI_MODE_NIGHT_YES
        }
        createConfigurationContext(cfg)
    }
