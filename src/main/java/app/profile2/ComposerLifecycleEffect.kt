package app.profile2

import androidx.compose.runtime.DisposableEffectResult
import app.generation.describe
import app.log.AppLogger

class ComposerLifecycleEffect(
    private val visit: Int,
    private val appShell: AppShell,
    private val onDispose: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        AppLogger.d(
            "HHCreate",
            "lifecycle=composer.ui DISPOSE visit=$visit ${appShell.createFlow.describe()}",
        )
        onDispose()
        // Runs after onDispose, so the entry stays visible only when still on the Create page and
        // the composer returns to the entry.
        appShell.createFlow.setEnabled(
            appShell.navigationState.currentPage() == PageState.Create && appShell.createFlow.isReturnsToEntry()
        )
    }
}
