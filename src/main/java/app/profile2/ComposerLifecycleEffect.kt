package app.profile2

import androidx.compose.runtime.DisposableEffectResult
import app.generation.StoreDebug
import app.log.AppLogger

class ComposerLifecycleEffect(
    private val visit: Int,
    private val appShell: AppShell,
    private val onDispose: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        AppLogger.d(
            "HHCreate",
            "lifecycle=composer.ui DISPOSE visit=$visit ${StoreDebug.describe(appShell.uiState)}",
        )
        onDispose()
        // Runs after onDispose, so the entry stays visible only when still on the Create page and
        // not idle.
        appShell.entryState.visible =
            appShell.navigationState.currentPage() == PageState.Create && !appShell.uiState.isIdle
    }
}
