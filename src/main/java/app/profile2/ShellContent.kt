/*
 * Collects the user store, stream repository and replay store from the shell, adds remembered
 * string and toast adapters, and passes them to the edit-profile screen with bottom padding that
 * follows the minibar state.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.profile.ui.AppEditProfileScreen

/** Hosts the edit-profile screen, padded at the bottom while the minibar is expanded. */
internal class ShellContent(
  private val appShell: AppShell,
  private val minibarState: MinibarState,
) {
  @Composable
  fun composeContent() {
    val shell = appShell
    val userStore = shell.getUserStore()
    val settings = shell.getStreamRepository()
    val presenter = shell.replayStore
    // Keyed on the shell, so recompositions reuse both adapter instances until the shell changes.
    val localized = remember(shell) { LocalizedRef(shell) }
    val toast = remember(shell) { ToastRef(shell) }
    val minibar = minibarState
    val expanded = minibar.isExpanded()
    // The expanded padding is the collapsed bar height plus the compact bar height. A collapsed
    // minibar gets zero padding.
    val compactMinibarHeight = collapsedBarHeight + compactBarHeight
    val contentPadding = if (expanded) compactMinibarHeight else 0.dp
    val modifier = Modifier.fillMaxSize()
    AppEditProfileScreen(userStore, settings, presenter, localized, toast, contentPadding, modifier)
  }
}
