/*
 * Renders the music-title banner as a clickable lazy list item. A click logs a title-click event
 * and then opens the explore state. The third banner argument is 32 when any one of playlists,
 * popularTemplates or tags is non-empty. For example, with no playlists and no templates but one
 * tag, it is still 32; it is 0 only when all three are empty.
 */
package app.profile2

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.design.AppResponsiveLayout
import app.resources.ResourceIds

internal class ExploreEffectItem(
    private val showBanner: Boolean,
    private val layout: AppResponsiveLayout,
    private val appShell: AppShell,
) {
    private fun enableAndLog(appShell: AppShell) {
        TelemetryHub.instance.track(AnalyticsEvents.hitMusicTitleClick())
        appShell.exploreState.setOpen(true)
    }

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        drawItem(itemScope)
    }

    @Composable
    fun drawItem(itemScope: LazyItemScope) {
        // Log an impression whenever the section becomes shown
        LaunchedEffect(showBanner) {
            // LaunchedEffect restarts only when showBanner changes. An impression is therefore
            // sent once each time the flag becomes true, not on every recomposition, and is never
            // sent while the flag is false.
            if (showBanner) {
                TelemetryHub.instance.track(AnalyticsEvents.hitMusicTitleImpression())
            }
        }
        // Top spacing only when an earlier section has content
        showOperationsBanner(
            stringResource(ResourceIds.exploreMusicTitle),
            layout,
            if (appShell.playlistStore.playlists.isNotEmpty() ||
                appShell.playlistStore.popularTemplates.isNotEmpty() ||
                appShell.playlistStore.tags.isNotEmpty()
            ) 32 else 0,
            PaddingValues(0.dp),
            true
        ) { enableAndLog(appShell) }
    }
}
