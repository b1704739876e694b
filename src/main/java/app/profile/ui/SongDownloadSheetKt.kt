/*
 * Shows a bottom sheet for downloading one song, driven entirely by a SongDownloadController.
 * SongDownloadSheet reads the controller's state and shows one of two things: the full-screen
 * learn-more page, or the download panel with an optional leave-confirmation dialog.
 * SongDownloadPanel holds no state of its own and turns flags and callbacks into layout. Each
 * DownloadResult the controller publishes becomes a toast, after which the sheet calls
 * clearResult. The download tap goes through a storage-permission request below Android 10, and
 * that request's outcome is logged to TelemetryHub.
 */
package app.profile.ui

import android.Manifest
import android.os.Build
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.design.BrandColors
import app.design.HHBottomSheet
import app.design.AppIcon as HHIcon
import app.design.IconType
import app.design.noRippleClickable

import app.image.ArtworkPlaceholder
import app.image.CachedAsyncImage

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub

import app.download.DownloadResult
import app.download.SongDownloadController
import app.download.SongDownloadTarget

import app.resources.DrawableIds
import app.resources.ResourceIds

import dialog.HHConfirmDialog
import dialog.LocalToastController
import dialog.markInteractive

import kotlinx.coroutines.yield

/**
 * Dark palette shared by the panel and the learn-more page; the WebView background repeats this
 * same 0xFF121212 value as a raw int.
 */
private val pageBackground = Color(0xFF121212)
private val textColor = Color(0xFFE8E8E8)
private val iconColor = Color(0xFF5A5A5A)
private val mutedColor = Color(0xFF7D7D7D)
private val selectedColor = BrandColors.primary
/**
 * Fill for the action button: pale yellow at the left edge, orange at 22% of the width, then the
 * brand primary colour at the right edge.
 */
private val backgroundGradient = Brush.horizontalGradient(
    0.00f to Color(0xFFFFF4CC),
    0.22f to Color(0xFFFFAE2C),
    1.00f to BrandColors.primary
)
private val sheetTopPadding = 16.dp
private val sheetBottomPadding = 12.dp
private val headerHeight = 24.dp
private val closeButtonSize = 24.dp
private val headerSpacing = 16.dp
private val artworkSize = 100.dp
private val artworkCornerRadius = 9.dp
private val artworkSpacing = 12.dp
private val titleSpacing = 28.5.dp
private val checkboxSize = 20.dp
private val checkboxSpacing = 8.dp
private val learnMoreIconSpacing = 1.dp
private val learnMoreIconSize = 17.dp
private val watermarkRowSpacing = 16.dp
private val actionHeight = 49.dp
private val actionCornerRadius = 25.dp
private val spinnerSize = 24.dp
private val spinnerSpacing = 12.dp
/**
 * Title text is 16sp on a 20sp line (ratio 1.25), with letter spacing 0.32sp, which is 0.02 × 16.
 */
private val titleFontSize = 16.sp
private val titleLineHeight = 20.sp
private val titleLetterSpacing = 0.32.sp
/**
 * Caption text is 12sp on a 19.2sp line (ratio 1.6), with letter spacing 0.24sp, which is 0.02 ×
 * 12.
 */
private val captionFontSize = 12.sp
private val captionLineHeight = 19.2.sp
private val captionLetterSpacing = 0.24.sp
/**
 * Removes Android font padding and centres glyphs in the line height; Trim.None keeps the full
 * 20sp line box, so the 24dp header row and the artwork title get predictable heights.
 */
private val titleTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
    )
)
/**
 * Same as the title style, except Trim.Both drops the extra line-height space above the first line
 * and below the last, so captions sit tight against the checkbox and the arrow icon.
 */
private val captionTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both
    )
)

/**
 * Sends one permission event per launcher result: a grant is logged as "success"/"authorized" and
 * anything else as "fail"/"denied".
 */
private fun logStoragePermissionResult(granted: Boolean) {
    TelemetryHub.track(
        AnalyticsEvents.permissionRequest(
            "storage",
            "request",
            if (granted) "success" else "fail",
            if (granted) "authorized" else "denied"
        )
    )
}

/**
 * Full-screen page with a back row and non-interactive HTML from a string resource; both the back
 * icon and the system back call onBack.
 */
@Composable
fun SongDownloadLearnMorePage(onBack: () -> Unit) {
    val html = stringResource(ResourceIds.learnMoreHtml)
    // Sends the system back press to onBack while this page is in composition, so back leaves the
    // page instead of closing the host screen.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("download_learn_more_page")
            .markInteractive(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // 44dp top bar: the back target is pinned to the start and the title is centred across the
        // full width, so the title stays centred whatever the back button's size.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // 40dp touch area around a 26dp icon, which makes the back target larger than the
            // glyph.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 8.dp)
                    .size(40.dp)
                    .noRippleClickable(onClick = onBack)
                    .testTag("download_learn_more_back"),
                contentAlignment = Alignment.Center
            ) {
                HHIcon(
                    type = IconType.Back,
                    size = 26.dp,
                    tint = textColor
                )
            }
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = stringResource(ResourceIds.learnMoreTitle),
                color = textColor,
                fontSize = 16.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.32.sp
            )
        }
        // The factory runs only once per view, so the HTML read above is loaded when the WebView
        // is created; this AndroidView has no update block, so a later change to the string is not
        // pushed into the WebView.
        AndroidView(
            factory = { viewContext ->
                WebView(viewContext).apply {
                    // Same colour as pageBackground, so the WebView area matches the column behind
                    // it before and around the HTML content.
                    setBackgroundColor(0xFF121212.toInt())
                    settings.javaScriptEnabled = false
                    // The HTML is passed inline with a null base URL and UTF-8 encoding, so
                    // nothing is fetched to show the page itself.
                    loadDataWithBaseURL(null, html, "text/html", Charsets.UTF_8.name(), null)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Stateless layout for the sheet; the caller supplies every flag and handles every callback.
 * isRunning controls both the button label and whether the sheet can be dismissed.
 * canToggleWatermark decides whether the watermark row exists at all, and isWatermarkEnabled
 * decides whether that row responds.
 */
@Composable
fun SongDownloadPanel(
    target: SongDownloadTarget,
    actionTitle: String,
    isHighlighted: Boolean = false,
    isRunning: Boolean,
    canStart: Boolean,
    canToggleWatermark: Boolean,
    isWatermarkSelected: Boolean,
    isWatermarkEnabled: Boolean,
    onToggleWatermark: () -> Unit,
    onLearnMore: () -> Unit,
    onDismiss: () -> Unit,
    onDownload: () -> Unit
) {
    // isDismissable is false while isRunning, so swipe and backdrop dismissal are off during a
    // download; the close icon below has no enabled flag and still calls onDismiss.
    HHBottomSheet(
        onDismiss = onDismiss,
        isDismissable = !isRunning,
        skipPartiallyExpanded = true,
        containerColor = pageBackground,
        scrimColor = Color.Black.copy(alpha = 0.7f),
        cornerRadius = 16,
        showDragHandle = false,
        sheetMaxWidth = Dp.Unspecified,
        testTag = "download_sheet_backdrop"
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(top = sheetTopPadding, bottom = sheetBottomPadding)
                .testTag("download_sheet"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Header row: the weighted spacer pushes the close icon to the far end, whatever the
            // title's width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(headerHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(ResourceIds.downloadSheetTitle),
                    color = textColor,
                    fontSize = titleFontSize,
                    lineHeight = titleLineHeight,
                    letterSpacing = titleLetterSpacing,
                    style = titleTextStyle
                )
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .size(closeButtonSize)
                        .noRippleClickable(onClick = onDismiss)
                        .testTag("download_sheet_close"),
                    contentAlignment = Alignment.Center
                ) {
                    HHIcon(
                        type = IconType.Close,
                        size = closeButtonSize,
                        tint = iconColor
                    )
                }
            }
            Spacer(Modifier.height(headerSpacing))
            // The highlighted variant enlarges the frame from 100×100 to 112.5×108.5dp to fit the
            // tilted card behind the artwork.
            Box(
                modifier = Modifier
                    .width(if (isHighlighted) 112.5.dp else artworkSize)
                    .height(if (isHighlighted) 108.5.dp else artworkSize),
                contentAlignment = Alignment.TopStart
            ) {
                // The card is drawn first, so it renders beneath the artwork; it is 99.2dp,
                // rotated 5 degrees and shifted slightly right and up from the centre.
                if (isHighlighted) {
                    // Tilted card drawn behind the artwork
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(x = 3.06.dp, y = (-1.18).dp)
                            .size(99.2.dp)
                            .graphicsLayer { rotationZ = 5f }
                            .background(
                                color = Color(0xFF222222),
                                shape = RoundedCornerShape(10.dp)
                            )
                    )
                }
                // When highlighted, the artwork moves 6.8dp down from the top centre so the tilted
                // card peeks out around it; otherwise it fills the 100dp frame exactly.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = if (isHighlighted) 6.8.dp else 0.dp)
                        .size(artworkSize)
                        .clip(RoundedCornerShape(artworkCornerRadius))
                ) {
                    // The placeholder is painted under the image, so it shows until the cover
                    // paints over it.
                    ArtworkPlaceholder(
                        modifier = Modifier.fillMaxSize()
                    )
                    // The cover is cached under the "cover" namespace with the song id as key, so
                    // each song has one cache entry whatever its URL.
                    CachedAsyncImage(
                        url = target.getCoverUrl(),
                        cacheNamespace = "cover",
                        cacheKey = target.getSongId(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
            Spacer(Modifier.height(artworkSpacing))
            // Long song titles are cut to a single line ending in an ellipsis, which keeps the
            // sheet height stable.
            Text(
                text = target.getTitle(),
                color = textColor,
                fontSize = titleFontSize,
                lineHeight = titleLineHeight,
                letterSpacing = titleLetterSpacing,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium,
                style = titleTextStyle
            )
            Spacer(Modifier.height(titleSpacing))
            // The whole watermark row, and the 16dp spacer after it, appear only when
            // canToggleWatermark is true; the caller fills this parameter from the controller's
            // supportsWatermark.
            if (canToggleWatermark) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When isWatermarkEnabled is false, the toggle is drawn at half opacity,
                    // ignores taps and is marked disabled for accessibility, while still showing
                    // its current selected state.
                    Row(
                        modifier = Modifier
                            .alpha(if (isWatermarkEnabled) 1f else 0.5f)
                            .noRippleClickable(enabled = isWatermarkEnabled, onClick = onToggleWatermark)
                            .semantics {
                                // Reported to accessibility as a checkbox whose selected flag
                                // follows isWatermarkSelected.
                                role = Role.Checkbox
                                selected = isWatermarkSelected
                                if (!isWatermarkEnabled) {
                                    disabled()
                                }
                            }
                            .testTag("download_watermark_toggle"),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Selected draws a brand-coloured filled circle with a white check;
                        // unselected draws only a 1.5dp grey ring with no icon.
                        Box(
                            modifier = Modifier
                                .size(checkboxSize)
                                .then(
                                    if (isWatermarkSelected) {
                                        Modifier
                                            .clip(CircleShape)
                                            .background(selectedColor)
                                    } else {
                                        Modifier.border(
                                            width = 1.5.dp,
                                            color = mutedColor,
                                            shape = CircleShape
                                        )
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            if (isWatermarkSelected) {
                                HHIcon(
                                    type = IconType.Check,
                                    size = 12.dp,
                                    tint = Color.White
                                )
                            }
                        }
                        Spacer(Modifier.width(checkboxSpacing))
                        Text(
                            text = stringResource(ResourceIds.watermarkLabel),
                            color = mutedColor,
                            fontSize = captionFontSize,
                            lineHeight = captionLineHeight,
                            letterSpacing = captionLetterSpacing,
                            style = captionTextStyle
                        )
                    }
                    // The learn-more link stays clickable even when the toggle beside it is
                    // disabled.
                    Row(
                        modifier = Modifier
                            .noRippleClickable(onClick = onLearnMore)
                            .testTag("download_learn_more"),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(ResourceIds.learnMoreLink),
                            color = textColor,
                            fontSize = captionFontSize,
                            lineHeight = captionLineHeight,
                            letterSpacing = captionLetterSpacing,
                            style = captionTextStyle
                        )
                        Spacer(Modifier.width(learnMoreIconSpacing))
                        HHIcon(
                            type = IconType.Right,
                            size = learnMoreIconSize,
                            tint = textColor
                        )
                    }
                }
                Spacer(Modifier.height(watermarkRowSpacing))
            }
            // The gradient pill is always drawn, but taps reach onDownload only while canStart is
            // true; the caller is expected to keep canStart false during a download, since nothing
            // here checks isRunning.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(actionHeight)
                    .clip(RoundedCornerShape(actionCornerRadius))
                    .background(backgroundGradient)
                    .noRippleClickable(enabled = canStart, onClick = { onDownload() })
                    .testTag("download_sheet_action"),
                contentAlignment = Alignment.Center
            ) {
                // While running, the caller's actionTitle is replaced by the spinner and the
                // downloading label.
                if (isRunning) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(spinnerSpacing),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        SongDownloadSpinner()
                        Text(
                            text = stringResource(ResourceIds.downloadingLabel),
                            color = Color.White,
                            fontSize = titleFontSize,
                            lineHeight = titleLineHeight,
                            letterSpacing = titleLetterSpacing,
                            fontWeight = FontWeight.Medium,
                            style = titleTextStyle
                        )
                    }
                } else {
                    Text(
                        text = actionTitle,
                        color = Color.White,
                        fontSize = titleFontSize,
                        lineHeight = titleLineHeight,
                        letterSpacing = titleLetterSpacing,
                        fontWeight = FontWeight.Medium,
                        style = titleTextStyle
                    )
                }
            }
        }
    }
}

/**
 * Spinner made by rotating a drawable forever.
 */
@Composable
private fun SongDownloadSpinner() {
    val transition = rememberInfiniteTransition(label = "song-download-spinner")
    // Linear easing with Restart gives one full turn every 800ms at constant speed, jumping from
    // 360 back to 0 with no visible seam.
    val rotation = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "song-download-spinner-rotation"
    )
    // The rotation is read inside the graphicsLayer block, so each frame updates only the layer
    // transform instead of recomposing the Image.
    Image(
        painter = painterResource(DrawableIds.downloadSpinner),
        contentDescription = null,
        modifier = Modifier
            .size(spinnerSize)
            .graphicsLayer { rotationZ = rotation.value }
    )
}

/**
 * Links the controller to the UI. The launcher, string lookups and result effect are set up before
 * the early return, so results still turn into toasts after selectedSong becomes null. After that
 * it shows either the learn-more page or the panel plus an optional confirm dialog.
 */
@Composable
internal fun SongDownloadSheet(coordinator: SongDownloadController) {
    // May be null, in which case the toast calls below do nothing but clearResult still runs.
    val toast = LocalToastController.current
    // Format string filled with the finished song's title in the Success branch.
    val successMessage = stringResource(ResourceIds.downloadSuccessFormat)
    val failedMessage = stringResource(ResourceIds.downloadFailedMessage)
    val watermarkFailedMessage = stringResource(ResourceIds.watermarkPreferenceFailedMessage)
    // The same launcher is reused for every download tap; a grant starts the download, and a
    // denial calls clearResult without starting anything.
    val launchStorageRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        logStoragePermissionResult(granted)
        if (granted) {
            coordinator.startDownload()
        } else {
            coordinator.clearResult()
        }
    }
    // Keyed on the result, so the effect restarts each time the controller publishes a different
    // result; each non-null branch shows at most one toast and then calls clearResult.
    LaunchedEffect(coordinator.result) {
        // The result is captured in a local val, so the Success branch can still read its title
        // after reset runs.
        when (val result = coordinator.result) {
            is DownloadResult.Success -> {
                // reset runs before the toast; yield then suspends once, so pending work on the
                // dispatcher, such as recomposition triggered by reset, can run before the toast
                // appears.
                coordinator.reset()
                yield()
                toast?.show(
                    message = successMessage.format(result.title),
                    testTag = "download_success_toast"
                )
                coordinator.clearResult()
            }
            // Failed and WatermarkFailed show fixed messages with distinct test tags and otherwise
            // follow the same show-then-clear order.
            DownloadResult.Failed -> {
                toast?.show(
                    message = failedMessage,
                    testTag = "download_failed_toast"
                )
                coordinator.clearResult()
            }
            DownloadResult.WatermarkFailed -> {
                toast?.show(
                    message = watermarkFailedMessage,
                    testTag = "download_watermark_preference_failed_toast"
                )
                coordinator.clearResult()
            }
            // No result: nothing to show and nothing to clear.
            null -> Unit
        }
    }
    // With no selected song, nothing else is composed: no panel, no learn-more page, no dialog.
    val target = coordinator.selectedSong ?: return
    // While completed is true, the learn-more page replaces the panel, and back goes to
    // clearCompleted.
    if (coordinator.isCompleted) {
        SongDownloadLearnMorePage(onBack = coordinator::clearCompleted)
        return
    }
    // The panel's parameter names differ from the controller's: supportsWatermark fills
    // canToggleWatermark, and the controller's canToggleWatermark fills isWatermarkEnabled. The
    // learn-more link calls completeDownload, and both close and backdrop dismissal call
    // requestWatermarkPrompt instead of clearing the selection directly.
    SongDownloadPanel(
        target = target,
        actionTitle = stringResource(ResourceIds.downloadAction),
        isRunning = coordinator.isBusy,
        canStart = coordinator.canStartDownload,
        canToggleWatermark = coordinator.supportsWatermark,
        isWatermarkSelected = coordinator.isIncludeWatermark,
        isWatermarkEnabled = coordinator.canToggleWatermark,
        onToggleWatermark = coordinator::toggleWatermark,
        onLearnMore = coordinator::completeDownload,
        onDismiss = coordinator::requestWatermarkPrompt,
        onDownload = {
            // Below Android 10 writing to shared storage needs the legacy permission
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // The download starts only from the launcher callback after the user answers, so
                // on these versions a denial never reaches startDownload.
                launchStorageRequest.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                // From Android 10 upward no permission is requested and the download starts at
                // once.
                coordinator.startDownload()
            }
        }
    )
    // Composed after the panel, so the confirm dialog draws above the sheet whenever the
    // controller reports the prompt as visible.
    if (coordinator.isPromptVisible) {
        // Back press and outside taps are turned off, so this dialog closes only through confirm
        // (cancelDownload) or cancel (dismissDialog).
        Dialog(
            onDismissRequest = coordinator::dismissDialog,
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            // usePlatformDefaultWidth is false and the modifier fills the size, so the confirm
            // content covers the whole dialog window; confirming calls cancelDownload.
            HHConfirmDialog(
                title = stringResource(ResourceIds.leaveDialogTitle),
                text = stringResource(ResourceIds.leaveDialogMessage),
                onConfirm = coordinator::cancelDownload,
                onDismiss = coordinator::dismissDialog,
                modifier = Modifier.fillMaxSize(),
                confirmText = stringResource(ResourceIds.leaveDialogConfirm),
                dismissText = stringResource(ResourceIds.leaveDialogCancel),
            )
        }
    }
}
