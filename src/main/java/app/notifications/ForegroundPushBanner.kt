/*
 * Shows an in-app banner at the top of the screen for push messages that arrive while the app is
 * in the foreground. ForegroundPushBannerHost registers ForegroundPushBridge only while its
 * lifecycle is resumed and collects the bridge's events. It passes each event through enrich with
 * loadGenerationCompletionDetails, then keeps the latest message in Compose state beside a
 * visibility flag that a timer clears. ForegroundPushBanner picks one of three layouts for the
 * message: generation started, generation completed, or a generic title and body card. A tap opens
 * the message's deeplink in LaunchEntryActivity, and the tap, the close button and the timer all
 * hide the banner without clearing the message.
 */
package app.notifications

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices
import com.fenridor.music.android.LaunchEntryActivity
import app.design.BrandColors2
import app.design.CoverLabel as CoverArtwork
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import app.log.AppLogger
import app.push.ForegroundPushBridge
import app.push.PushIntentHelper
import app.push.PushMessage
import app.push.PushSource
import app.resources.DrawableIds
import app.resources.ResourceIds

/**
 * Shared text metrics for the title and the action text in CoverActionPushBanner, so both pieces
 * of text in one row get the same size and spacing.
 */
private val CoverBannerFontSize = 14.sp
private val CoverBannerLetterSpacing = 0.28.sp
/**
 * Turning off font padding and centring each line in its 18sp height, with no trim, places the
 * 14sp text at the same vertical position in both Text calls that use this style.
 */
private val CoverBannerTextStyle = TextStyle(
    lineHeight = 18.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

@Composable
fun ForegroundPushBannerHost(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keeps the push bridge registered only while the host is resumed.
    DisposableEffect(context, lifecycleOwner) {
        // Records whether register has been called, so a run of events such as ON_PAUSE then
        // ON_STOP calls unregister once, not twice.
        var foregroundActive = false
        fun updateForegroundActive(active: Boolean) {
            // Makes repeated requests for the same state no-ops, so register and unregister always
            // alternate.
            if (foregroundActive == active) return
            foregroundActive = active
            if (active) {
                ForegroundPushBridge.register(context)
            } else {
                ForegroundPushBridge.unregister()
            }
        }

        // The first of ON_PAUSE, ON_STOP or ON_DESTROY unregisters the bridge, and the guard in
        // updateForegroundActive makes the later ones do nothing.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> updateForegroundActive(true)
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY,
                -> updateForegroundActive(false)

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Syncs with the current state right away. If the observer also gets a replayed ON_RESUME
        // when it is added, the guard keeps register from running a second time.
        updateForegroundActive(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Unregisters when the effect is disposed even if the lifecycle is still resumed. This
            // happens when context or lifecycleOwner changes or the host leaves composition.
            updateForegroundActive(false)
        }
    }
    // message is kept separate from visible so the exit animation can still draw the old message
    // while it slides out.
    var message by remember { mutableStateOf<PushMessage?>(null) }
    var visible by remember { mutableStateOf(false) }

    LaunchedEffect(lifecycleOwner) {
        // Collection runs only while the lifecycle is at least RESUMED. It is cancelled on pause
        // and started again on the next resume.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ForegroundPushBridge.events.collect { pushMessage ->
                val enriched = enrich(pushMessage, ::loadGenerationCompletionDetails)
                message = enriched
                visible = true
            }
        }
    }
    LaunchedEffect(context) {
        // Disabled hook that would post a simulated generation-completed push.
        if (false) {
            ForegroundPushBridge.emit(
                PushMessage(
                    null,
                    "",
                    "",
                    PushIntentHelper.nextMessageId(),
                    "music_generation_completed",
                    generationId = "debug-generation-completion",
                    songIds = listOf("debug-song"),
                    source = PushSource.LocalObservation,
                ),
            )
        }
    }
    // Keyed on message, so a new message cancels the pending timer and starts a fresh one. For
    // example, generation message A arrives at 0s and B at 3s: A's timer is cancelled and the
    // banner hides at 3s + 5s = 8s.
    LaunchedEffect(message) {
        val currentMessage = message ?: return@LaunchedEffect
        // Generation started or completed messages stay 5000 ms; every other message stays 4000
        // ms.
        delay(if (currentMessage.isGenerationStarted() || currentMessage.isGenerationCompleted()) 5000L else 4000L)
        visible = false
    }

    // The enter and exit slides are offset by the banner's full height (-it), so it moves in from
    // above and leaves upward. The exit is shorter than the entry.
    AnimatedVisibility(
        visible = visible && message != null,
        modifier = modifier
            .statusBarsPadding()
            .padding(horizontal = 12.dp)
            .padding(top = 10.dp),
        enter = slideInVertically(
            animationSpec = tween(durationMillis = 220),
            initialOffsetY = { -it },
        ) + fadeIn(tween(durationMillis = 180)),
        exit = slideOutVertically(
            animationSpec = tween(durationMillis = 180),
            targetOffsetY = { -it },
        ) + fadeOut(tween(durationMillis = 150)),
    ) {
        // After visible turns false, message is still set, so this content keeps rendering during
        // the exit animation.
        message?.let { pushMessage ->
            LaunchedEffect(pushMessage) {
                // Runs once each time a new pushMessage is composed here. It logs the shown stage
                // with the helper's diagnostics.
                AppLogger.d(
                    "PushDelivery",
                    "stage=foreground_banner_shown, ${PushIntentHelper.buildDiagnostics(pushMessage)}",
                )
                // Only messages whose raw bizType matches this string record an output-banner
                // impression. The first song id, or null when there are none, is sent with it.
                if (pushMessage.bizType == "music_generation_completed") {
                    TelemetryHub.instance.track(
                        AnalyticsEvents.generationOutputBannerImpression(
                            generationId = pushMessage.generationId,
                            songId = pushMessage.songIds.firstOrNull(),
                        ),
                    )
                }
            }
            // Only the legacy layout gets onDismiss; the cover-style layouts can be hidden only by
            // a tap or the timer.
            ForegroundPushBanner(
                message = pushMessage,
                onOpen = {
                    visible = false
                    AppLogger.d(
                        "PushDelivery",
                        "stage=foreground_banner_clicked, deeplinkValid=${pushMessage.buildDeeplink() != null}, " +
                            PushIntentHelper.buildDiagnostics(pushMessage),
                    )
                    pushMessage.buildDeeplink()?.let { deeplink ->
                        context.startActivity(
                            Intent(context, LaunchEntryActivity::class.java).apply {
                                // The deeplink becomes the intent data under ACTION_VIEW, so
                                // LaunchEntryActivity receives the route as a URI.
                                action = Intent.ACTION_VIEW
                                data = Uri.parse(deeplink)
                                putExtra("com.fenridor.music.extra.IN_APP_ROUTE", true)
                                // deeplinkValid is passed as true because this block runs only
                                // when buildDeeplink returned a non-null value. When it returns
                                // null, a tap just hides the banner and logs deeplinkValid=false.
                                PushIntentHelper.putPushExtras(
                                    intent = this,
                                    source = "foreground_banner",
                                    message = pushMessage,
                                    deeplinkValid = true,
                                )
                                // If LaunchEntryActivity is already in the task, the activities
                                // above it are cleared and the existing instance gets the intent
                                // through onNewIntent instead of a new instance being created.
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            },
                        )
                    }
                },
                onDismiss = { visible = false },
            )
        }
    }
}

/**
 * Shared layout for the cover-style banners: a 40dp image, a one-line title, and an orange action
 * label with an arrow. When iconRes is given, it replaces the cover artwork, and coverUrl and
 * label are then ignored. The whole card runs onOpen when tapped.
 */
@Composable
fun CoverActionPushBanner(
    coverUrl: String?,
    label: String?,
    title: String,
    action: String,
    testTag: String,
    onOpen: () -> Unit,
    iconRes: Int? = null,
) {
    val shape = RoundedCornerShape(12.dp)
    // The Surface has no elevation of its own. The only shadow is the faint one drawn by the
    // shadow modifier, and clip = false leaves the content unclipped by that modifier.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .shadow(
                elevation = 8.dp,
                shape = shape,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.1f),
                spotColor = Color.Black.copy(alpha = 0.1f),
            )
            .clickable(onClick = onOpen),
        shape = shape,
        color = Color.White,
        contentColor = Color(0xFF121212),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (iconRes != null) {
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                )
            } else {
                CoverArtwork(
                    modifier = Modifier.size(40.dp),
                    radius = 6.dp,
                    id = coverUrl,
                    fallbackId = label,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title only the width left after the image and the action group.
            // A long title is therefore cut off with an ellipsis on one line, while the action
            // label keeps its full width.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color(0xFF121212),
                fontSize = CoverBannerFontSize,
                fontWeight = FontWeight.Normal,
                letterSpacing = CoverBannerLetterSpacing,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = CoverBannerTextStyle,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = action,
                    color = Color(0xFFFF8037),
                    fontSize = CoverBannerFontSize,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = CoverBannerLetterSpacing,
                    maxLines = 1,
                    style = CoverBannerTextStyle,
                )
                Icon(
                    painter = painterResource(DrawableIds.actionArrow),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFFF8037),
                )
            }
        }
    }
}

@Composable
private fun ForegroundPushBanner(
    message: PushMessage,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The started check runs before the completed check, and any message that is neither falls
    // through to the legacy card.
    if (message.isGenerationStarted()) {
        CoverActionPushBanner(
            coverUrl = null,
            label = null,
            title = stringResource(ResourceIds.generationStartedTitle),
            action = stringResource(ResourceIds.generationStartedAction),
            testTag = "generation_started_banner",
            onOpen = onOpen,
            iconRes = DrawableIds.generationStartedIcon,
        )
    } else if (message.isGenerationCompleted()) {
        GenerationCompletionBanner(
            message = message,
            onOpen = onOpen,
        )
    } else {
        LegacyForegroundPushBanner(
            message = message,
            onOpen = onOpen,
            onDismiss = onDismiss,
        )
    }
}

@Composable
private fun GenerationCompletionBanner(
    message: PushMessage,
    onOpen: () -> Unit,
) {
    // A blank first id counts as no id, so no prefetch runs and no cache lookup is made.
    val firstSongId = message.songIds.firstOrNull()?.takeIf { it.isNotBlank() }
    // Collecting the repository state makes this recompose when the state changes. A cover that
    // appears in the cache after the prefetch below is then picked up.
    val cache by AppServices.instance.profileRepository.stateFlow.collectAsState()
    // Runs once for each distinct first song id and does nothing when there is none.
    LaunchedEffect(firstSongId) {
        val songId = firstSongId ?: return@LaunchedEffect
        AppServices.instance.profileRepository.prefetch(listOf(songId))
    }
    // The cover is message.coverUrl when it is not blank, otherwise the cached snapshot cover for
    // the first song, otherwise null. For example, coverUrl "" with songIds ["s1"] uses
    // cache.snapshots["s1"]?.coverUrl.
    CoverActionPushBanner(
        coverUrl = message.coverUrl?.takeIf { it.isNotBlank() }
            ?: firstSongId?.let { cache.snapshots[it]?.coverUrl },
        label = firstSongId,
        title = stringResource(ResourceIds.generationCompletedTitle),
        action = stringResource(ResourceIds.generationCompletedAction),
        testTag = "generation_completion_banner",
        onOpen = onOpen,
    )
}

/**
 * Generic card that shows the push's own title and body and has a close button wired to onDismiss.
 */
@Composable
private fun LegacyForegroundPushBanner(
    message: PushMessage,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, BrandColors2.Palette.border, shape)
            .clickable(onClick = onOpen),
        shape = shape,
        color = Color(0xF21A1A20),
        contentColor = BrandColors2.Palette.content,
        shadowElevation = 14.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 68.dp)
                .padding(start = 12.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(BrandColors2.Palette.accent, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(DrawableIds.pushBannerIcon),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = message.title,
                    color = BrandColors2.Palette.content,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A blank body is left out entirely rather than drawn as an empty line.
                if (message.body.isNotBlank()) {
                    Text(
                        text = message.body,
                        color = BrandColors2.Palette.secondaryContent,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(40.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                )
            }
        }
    }
}

/**
 * Fetches details for a single generation id and keeps only the entry whose generationId matches.
 * It returns null when the call fails, when nothing matches, or when the match has no songs.
 */
private suspend fun loadGenerationCompletionDetails(
    generationId: String,
): GenerationCompletionPushDetails? {
    val result = runCatching {
        AppServices.instance.userSession.batchGetSafely(listOf(generationId))
            .firstOrNull { it.generationId == generationId }
    }
    // runCatching would also catch coroutine cancellation, such as repeatOnLifecycle stopping
    // collection. Rethrowing it lets cancellation go through instead of being logged as a failure.
    result.exceptionOrNull()?.let { throwable ->
        if (throwable is CancellationException) throw throwable
        // Only the exception's class name is logged. A failure then also reaches the empty-result
        // log below, because getOrNull returns null.
        AppLogger.e(
            "PushDelivery",
            "stage=generation_details_failed, generationId=$generationId, error=${throwable.javaClass.simpleName}",
        )
    }
    val details = result.getOrNull()
    val firstSong = details?.songs?.firstOrNull()
    if (details != null && firstSong != null) {
        AppLogger.d(
            "PushDelivery",
            "stage=generation_details_resolved, generationId=$generationId, songCount=${details.songs.size}, coverPresent=${!firstSong.coverUrl.isNullOrBlank()}",
        )
        // songIds are trimmed bizIds with empty ones dropped, so [" a ", "", "b"] becomes ["a",
        // "b"]. The title and cover still come from the first song even when that song's bizId is
        // dropped.
        return GenerationCompletionPushDetails(
            songIds = details.songs.mapNotNull { item -> item.bizId.trim().takeIf(String::isNotEmpty) },
            firstSongTitle = firstSong.title,
            firstSongCoverUrl = firstSong.coverUrl,
        )
    }
    AppLogger.e("PushDelivery", "stage=generation_details_empty, generationId=$generationId")
    return null
}
