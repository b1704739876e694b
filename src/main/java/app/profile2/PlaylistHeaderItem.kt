/*
 * Lazy list item that draws the playlist hero from the shell, the playlist content and the layout.
 * The item scope is not passed on.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.comments.PlaylistContent
import app.design.AppResponsiveLayout

internal class PlaylistHeaderItem(
    private val appShell: AppShell,
    private val playlistContent: PlaylistContent,
    private val layout: AppResponsiveLayout,
) {
    @Composable
    fun render(scope: LazyItemScope) = PlaylistHero(appShell, playlistContent, layout)
}
