package app.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/**
 * One entry of the shell's back handling: while enabled, a back press runs close. Entries
 * composed later take precedence over earlier ones.
 */
@Composable
fun ActionItem(enabled: Boolean, close: () -> Unit) {
    BackHandler(enabled = enabled, onBack = close)
}
