/*
 * When the entry UI leaves composition, logs its visit number and the create flow's description,
 * and does nothing else.
 */
package app.profile2

import androidx.compose.runtime.DisposableEffectResult
import app.generation.describe
import app.log.AppLogger

class EntryLifecycleEffect(
    private val visit: Int,
    private val appShell: AppShell,
) : DisposableEffectResult {
    override fun dispose() {
        AppLogger.d(
            "HHCreate",
            "lifecycle=entry.ui DISPOSE visit=$visit ${appShell.createFlow.describe()}",
        )
    }
}
