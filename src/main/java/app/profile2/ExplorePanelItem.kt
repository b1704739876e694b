/*
 * Lays out the section block as a lazy list item by delegating to showSectionBlock with the shell
 * and layout. The invoke operator lets a caller use an instance as a function.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.design.AppResponsiveLayout

internal class ExplorePanelItem(private val appShell: AppShell, private val layout: AppResponsiveLayout) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        drawPanel(itemScope)
    }

    @Composable
    fun drawPanel(itemScope: LazyItemScope) {
        showSectionBlock(appShell, layout)
    }
}
