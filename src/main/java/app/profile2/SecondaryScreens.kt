/*
 * Composables for secondary profile screens: a playlist header backdrop, an empty-playlist
 * placeholder and the app's About screen. The backdrop layers a dark fill, an optional cached
 * cover image and a gradient fade into the accent color. The About screen reads the update
 * manager's available update and download state on each composition and turns them into a status
 * label. It hands the back, download and link actions to the replay store, and link taps go
 * through openAboutLink.
 */
package app.profile2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.comments.PlaylistContent
import app.design.AppIcon
import app.design.BrandColors2
import app.design.IconType
import app.image.CachedAsyncImage
import app.profile.ui.settingsAboutScreen
import app.resources.ResourceIds
import app.update.DownloadState

/**
 * Shared by the backdrop gradient and the empty-state icon and text, so both follow the same dark
 * brand colors.
 */
private val palette = BrandColors2.DarkColors

@Composable
internal fun PlaylistBackdrop(playlist: PlaylistContent) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(360.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Painted first so the panel stays dark when there is no cover or the image has not loaded
        // yet.
        Box(Modifier.fillMaxSize().background(Color(0xFF161616)))
        // A null or blank URL becomes null, so no image request is made and only the dark fill and
        // gradient show.
        val cover = playlist.coverUrl.takeUnless { it.isNullOrBlank() }
        if (cover != null) {
            // Passes the playlist id as the cache key alongside the "playlist-cover" namespace.
            CachedAsyncImage(
                url = cover,
                cacheNamespace = "playlist-cover",
                contentDescription = "playlist-cover",
                cacheKey = playlist.playlistId,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                backgroundColor = Color(0xFF161616),
            )
        }
        // Fades the lower part of the cover into the panel color.
        Canvas(Modifier.fillMaxSize()) {
            // On the 360dp box, the top 30% (about 108dp) shows the cover untouched. The accent
            // reaches half alpha at 62% (about 223dp) and is fully opaque at the bottom edge.
            drawRect(
                brush = Brush.verticalGradient(
                    0.30f to Color.Transparent,
                    0.62f to palette.cardAccent.copy(alpha = 0.5f),
                    1f to palette.cardAccent,
                ),
            )
        }
    }
}

@Composable
fun AppAboutScreen(
    app: AppShell,
    modifier: Modifier = Modifier,
) {
    val update = app.appUpdateManager.availableUpdate
    val updateState = app.appUpdateManager.status
    val updateAvailable = update != null
    // A download state only counts when its versionCode equals the available update's. For
    // example, Downloading for version 41 while the update is 42 falls through to the idle label,
    // as does any state when there is no update.
    val updateStatus = when {
        updateState is DownloadState.Downloading &&
            update != null &&
            updateState.versionCode == update.versionCode -> {
            val percent = updateState.progressPercent?.toInt()
            // A null progress value shows the downloading label without a number.
            if (percent != null) {
                stringResource(ResourceIds.update_downloading_percent, percent)
            } else {
                stringResource(ResourceIds.update_downloading)
            }
        }
        updateState is DownloadState.Downloaded &&
            update != null &&
            updateState.versionCode == update.versionCode -> stringResource(ResourceIds.update_downloaded)
        updateState is DownloadState.Failed &&
            update != null &&
            updateState.versionCode == update.versionCode -> stringResource(ResourceIds.update_download_failed)
        else -> stringResource(ResourceIds.update_status_idle)
    }
    // The replay store supplies all three actions, so leaving About, starting a download and
    // opening a link all go through it.
    val settingsStore = app.replayStore
    settingsAboutScreen(
        hasUpdate = updateAvailable,
        updateStatusLabel = updateStatus,
        onBack = settingsStore::hideAbout,
        onOpenUpdate = settingsStore::downloadAvailableUpdate,
        onOpenWeb = { url, title -> openAboutLink(app, url, title) },
        modifier = modifier,
    )
}

@Composable
internal fun PlaylistEmpty() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 40.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(IconType.Play, 30.dp, tint = palette.textFaint)
        Spacer(Modifier.height(14.dp))
        Text(
            text = stringResource(ResourceIds.playlist_empty),
            color = palette.textMuted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Passes the link's URL and title to the replay store as the web page to show.
 */
private fun openAboutLink(app: AppShell, url: String, title: String) {
    app.replayStore.setWebPage(url, title)
}
