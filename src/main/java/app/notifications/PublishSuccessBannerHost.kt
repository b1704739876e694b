/*
 * Shows a banner at the top of the screen after a song is published, sliding it in below the
 * status bar and hiding it after four seconds. A LaunchedEffect keyed on the incoming banner
 * copies it into local state, reports the song to the profile repository, waits, then hides the
 * banner and calls onDismiss. The animated container draws from the local copy, not from the
 * parameter.
 */
package app.notifications

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.AppServices
import app.resources.ResourceIds
import kotlinx.coroutines.delay

@Composable
fun PublishSuccessBannerHost(
    banner: PublishSuccessBannerContent?,
    onOpen: (PublishSuccessBannerContent) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var visible by remember { mutableStateOf(false) }
    // Keeps the last shown banner so the exit animation still has content after the caller sets
    // banner back to null.
    var currentBanner by remember { mutableStateOf<PublishSuccessBannerContent?>(null) }

    // Because the effect is keyed on banner, a new value cancels the pending delay and restarts
    // the four-second timer.
    LaunchedEffect(banner) {
        // A null banner hides at once, without calling onDismiss.
        if (banner == null) {
            visible = false
            return@LaunchedEffect
        }
        currentBanner = banner
        visible = true
        // A blank song id skips the repository call.
        if (banner.songId.isNotBlank()) {
            AppServices.instance.profileRepository.onSongsPublished(listOf(banner.songId))
        }
        // Hide the banner automatically after four seconds.
        delay(4_000)
        visible = false
        // onDismiss runs only when the timer runs out, not when the banner is replaced or cleared
        // first.
        onDismiss()
    }

    AnimatedVisibility(
        visible = visible && currentBanner != null,
        modifier = modifier
            .statusBarsPadding()
            .padding(horizontal = 12.dp)
            .padding(top = 10.dp)
            .fillMaxWidth(),
        enter = slideInVertically(animationSpec = tween(220)) { -it } + fadeIn(animationSpec = tween(180)),
        exit = slideOutVertically(animationSpec = tween(180)) { -it } + fadeOut(animationSpec = tween(150)),
    ) {
        val bannerContent = currentBanner ?: return@AnimatedVisibility
        CoverActionPushBanner(
            coverUrl = bannerContent.coverUrl,
            label = bannerContent.songId,
            title = bannerContent.title,
            action = stringResource(ResourceIds.publish_success_banner_action),
            testTag = "publish_success_banner",
            onOpen = { onOpen(bannerContent) },
        )
    }
}
