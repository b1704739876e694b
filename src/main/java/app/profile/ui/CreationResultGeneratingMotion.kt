/*
 * Plays a muted, repeating video from a raw resource inside Compose, through a PlayerView inflated
 * from a layout. The player and view are remembered per context. A DisposableEffect attaches them
 * and observes the lifecycle so playback runs only while the owner is at least STARTED. It returns
 * a PlayerDisposer that detaches the view and releases the player.
 */
package app.profile.ui

import android.view.LayoutInflater
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import app.resources.LayoutRes
import app.resources.RawResources

@Composable
fun CreationResultGeneratingMotion(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val player = remember(context) {
        // The player is built on the application context, so it does not hold the Activity, while
        // the view is inflated with the composition's context.
        ExoPlayer.Builder(context.applicationContext).build().apply {
            setRepeatMode(1)
            setVolume(0f)
            setMediaItem(MediaItem.fromUri("android.resource://${context.packageName}/${RawResources.GENERATING_MOTION}"))
            prepare()
        }
    }
    val playerView =
        remember(context) {
            LayoutInflater
                .from(context)
                .inflate(LayoutRes.CREATION_RESULT_GENERATING_MOTION, null, false) as PlayerView
        }
    // When any key changes, the previous disposer runs before the new binding is made.
    DisposableEffect(player, playerView, lifecycleOwner) {
        bindPlayerLifecycle(lifecycleOwner, playerView, player)
    }
    // The factory returns the remembered view, so the same PlayerView instance is reused rather
    // than created anew.
    AndroidView(
        factory = {
            playerView
        },
        modifier = modifier.testTag("creation_result_generating_motion"),
    )
}

/**
 * The observer reacts to every lifecycle event. The direct call afterwards sets the initial play
 * state at once, without waiting for an event.
 */
private fun bindPlayerLifecycle(
    lifecycleOwner: LifecycleOwner,
    playerView: PlayerView,
    player: ExoPlayer,
): PlayerDisposer {
    val observer =
        LifecycleEventObserver { _, _ ->
            updatePlaybackState(player, lifecycleOwner)
        }
    lifecycleOwner.lifecycle.addObserver(observer)
    playerView.player = player
    updatePlaybackState(player, lifecycleOwner)
    return PlayerDisposer(lifecycleOwner, observer, playerView, player)
}

private fun updatePlaybackState(player: ExoPlayer, lifecycleOwner: LifecycleOwner) {
    // This is true in STARTED and RESUMED, so playback pauses once the owner drops to CREATED
    // after a stop.
    val isStarted = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    player.setPlayWhenReady(isStarted)
}
