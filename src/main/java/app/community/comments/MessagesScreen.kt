/*
 * Renders a message-center screen: a header with back and mark-all-read actions, then a body
 * picked from the view model's load state, which is a shimmer placeholder, an error view with
 * retry, an empty illustration or a lazy list of notification cards. The list reads messages from
 * the view model and asks for more once the last item is composed. Each card reports a show event
 * when it is composed and a click event before marking its message read. Cards carry a slot key
 * built from their list index, and the list's findItemIndex hook parses those keys back into
 * indices bounded by the current message count. All shimmer blocks in the placeholder share one
 * infinitely repeating progress value, so they sweep together.
 */
package app.community.comments

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.comments.MessageCenterViewModel
import app.design.AppErrorState
import app.design.AppIcon
import app.design.AppTheme2
import app.design.IconType
import app.design.computeLayout
import app.design.noRippleClickable
import app.design.parseHexColor
import app.image.CachedAsyncImage
import app.resources.DrawableIds
import app.resources.ResourceIds
import community.InboxMessage
import community.InboxNotificationExtra
import community.musicTaskExtra
import dialog.LoadState
import dialog.LocalToastController
import dialog.findItemIndex
import dialog.keyedInteraction
import dialog.markInteractive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The dark color set supplies two colors here: the screen background (cardAccent) and the base
 * fill of every shimmer block (overlayLight).
 */
private val MessageTexture = AppTheme2.DarkColors
private val MessageHeaderHeight = 44.dp
private val MessageHeaderIconWidth = 30.dp

/**
 * Drops font padding and centers glyphs in their line height without trimming, so texts that set
 * an explicit lineHeight (27sp title, 18sp date and details) sit vertically centered in their line
 * box.
 */
private val MsgTextStyle =
    TextStyle(
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle =
            LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None,
            ),
    )

/**
 * The view model drives every piece of content. onClose is wired only to the back button, and
 * onOpenCreationResult receives a song id and a generation id from a card's details action.
 */
@Composable
fun AppMessagesScreen(
    messages: MessageCenterViewModel,
    onClose: () -> Unit,
    onOpenCreationResult: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val toastController = LocalToastController.current
    // Toast texts are resolved during composition because stringResource is composable and cannot
    // be called inside the click lambda below.
    val allReadToast = stringResource(ResourceIds.allReadToast)
    val noUnreadToast = stringResource(ResourceIds.noUnreadToast)
    // Fixed at 16dp on narrow screens; wider screens take it from the shared layout computation.
    val horizontalPadding = rememberMessagesHorizontalPadding()
    val textColor = parseHexColor("E8E8E8")

        // Background comes before the status-bar inset padding, so the color fills behind the
        // status bar while the header starts below it.
        Column(
            modifier =
                modifier
                    .fillMaxSize()
                    .testTag("message_center_screen")
                    .background(MessageTexture.cardAccent)
                    .windowInsetsPadding(WindowInsets.statusBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixed 44dp header: back button at the start, title centered, mark-all-read at the
            // end. Each button is a 30dp-wide, full-height touch area.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(MessageHeaderHeight)
                        .padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxHeight()
                            .width(MessageHeaderIconWidth)
                            .testTag("messages_back")
                            .noRippleClickable(onClick = onClose),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    AppIcon(IconType.Back, size = 26.dp, tint = textColor)
                }
                Text(
                    text = stringResource(ResourceIds.messageCenterTitle),
                    modifier = Modifier.align(Alignment.Center),
                    color = textColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.32.sp,
                )
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .width(MessageHeaderIconWidth)
                            .testTag("messages_mark_all_read")
                            .noRippleClickable {
                                // markAllAsRead reports whether anything changed, and that flag
                                // picks both the toast text and its test tag. When no toast
                                // controller is provided, messages are still marked but nothing is
                                // shown.
                                val changed = messages.markAllAsRead()
                                toastController?.show(
                                    if (changed) allReadToast else noUnreadToast,
                                    testTag = if (changed) "messages_all_read_toast" else "messages_no_unread_toast",
                                )
                            },
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Icon(
                        painter = painterResource(DrawableIds.markAllRead),
                        contentDescription = null,
                        tint = Color(0xFFE8E8E8),
                        modifier = Modifier.size(24.dp),
                    )
                }
            }

            Box(
                modifier =
                    Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // NetworkError and Error share one retry view whose button calls restart on the
                // view model.
                when (messages.loadState) {
                    LoadState.Loading -> {
                        MessagesLoadingPlaceholder(horizontalPadding = horizontalPadding)
                    }

                    LoadState.NetworkError,
                    LoadState.Error,
                    -> {
                        AppErrorState(
                            onRetry = { messages.restart() },
                            backgroundColor = Color.Transparent,
                            contentDescription = "messages_retry",
                        )
                    }

                    LoadState.Empty -> {
                        MessagesEmptyState()
                    }

                    LoadState.Content -> {
                        // findItemIndex receives a key-to-index lookup. The message count is read
                        // when the lookup runs, not when the list is built, so an index key that
                        // is out of range for the current list maps to -1.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("messages_list")
                                .findItemIndex { key ->
                                    key.toMessageItemIndex(messages.messages.size)
                                },
                            contentPadding =
                                PaddingValues(
                                    start = horizontalPadding,
                                    top = 16.dp,
                                    end = horizontalPadding,
                                    bottom = 20.dp,
                                ),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // Items are keyed by msgBizId, so per-item state (the remembered extra
                            // and the card's show effect) follows a message when the list
                            // reorders. LazyColumn requires these keys to be unique.
                            itemsIndexed(
                                items = messages.messages,
                                key = { _, item -> item.msgBizId },
                            ) { index, message ->
                                // The last message in view asks for the next page (ignored while one loads or none is left).
                                if (index == messages.messages.lastIndex) LaunchedEffect(index) { messages.loadMore() }
                                // Parsing of the extra data reruns only when the message's
                                // extraData changes, not on every recomposition.
                                val extra = remember(message.extraData) { message.musicTaskExtra() }
                                // onDetails is non-null only when extra.matchesType accepts the
                                // message type. Only then does the card draw its "view details"
                                // row. For example, a type the extra rejects gives null and no
                                // details row.
                                NotificationMessageCard(
                                    message = message,
                                    slotKey = itemSlotKey(index),
                                    extra = extra,
                                    unread = !message.isRead,
                                    onClick = {
                                        trackMessageClick(message)
                                        messages.markAsRead(message.msgBizId)
                                    },
                                    onDetails =
                                        message
                                            .takeIf { extra.matchesType(it.messageType) }
                                            ?.let {
                                                {
                                                    // Like a plain card tap, the details action tracks a
                                                    // click and marks the message read before
                                                    // navigating. A missing song id or generation id is
                                                    // passed on as an empty string.
                                                    trackMessageClick(message)
                                                    messages.markAsRead(it.msgBizId)
                                                    onOpenCreationResult(extra.songId.orEmpty(), extra.generationId.orEmpty())
                                                }
                                            },
                                )
                            }
                        }
                    }
                }
            }
        }
}

/**
 * The prefix is shared by itemSlotKey and toMessageItemIndex, so both must keep using this one
 * constant for keys to round-trip.
 */
private const val MESSAGE_ITEM_SLOT_PREFIX = "message-slot:"

/**
 * For example, index 3 gives "message-slot:3". Keys name positions, not messages, so after the
 * list shifts a key refers to whatever message now sits at that index.
 */
private fun itemSlotKey(index: Int): String = "$MESSAGE_ITEM_SLOT_PREFIX$index"

// Maps a slot key back to a valid list index, or -1 when it is not one.
private fun String.toMessageItemIndex(itemCount: Int): Int {
    if (!startsWith(MESSAGE_ITEM_SLOT_PREFIX)) return -1
    // With 5 items, "message-slot:3" gives 3, while "message-slot:7", "message-slot:-1" and
    // "message-slot:x" all give -1.
    return substringAfter(MESSAGE_ITEM_SLOT_PREFIX)
        .toIntOrNull()
        ?.takeIf { it >= 0 && it < itemCount }
        ?: -1
}

/**
 * The text column takes the remaining width, an optional 54dp thumbnail sits at the end, and the
 * unread dot is overlaid at the top-end corner of the whole card.
 */
@Composable
private fun NotificationMessageCard(
    message: InboxMessage,
    slotKey: String,
    extra: InboxNotificationExtra,
    unread: Boolean,
    onClick: () -> Unit,
    onDetails: (() -> Unit)?,
) {
    // Keyed by msgBizId, so the show event fires each time the card enters composition, including
    // after it is scrolled out of the list and back, and again if the id changes.
    LaunchedEffect(message.msgBizId) {
        TelemetryHub.track(
            AnalyticsEvents.messageCenterEvent(message.msgBizId, message.messageType, "show", "message_center"),
        )
    }

    // A null URL means no thumbnail is drawn, and the text column then spans the full row.
    val imageUrl = extra.pickImageUrl(message.messageType)
    val titleColor = parseHexColor("E8E8E8")
    val secondaryColor = parseHexColor("434343")

    // Clip comes before background so the faint white fill follows the 8dp rounded corners. The
    // card and its details row both receive the same slot key.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.02f))
                .testTag("message_item")
                .keyedInteraction(slotKey)
                .markInteractive()
                .noRippleClickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Title is limited to one line and ends in an ellipsis when too long.
                Text(
                    text = message.title,
                    color = titleColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.32.sp,
                    lineHeight = 27.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MsgTextStyle,
                )
                // Blank content is omitted entirely, so no empty 12dp-spaced slot appears between
                // the title and the date row.
                if (message.content.isNotBlank()) {
                    Text(
                        text = message.content,
                        color = parseHexColor("ACACAC"),
                        fontSize = 14.sp,
                        letterSpacing = 0.28.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth().height(20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Empty for non-positive timestamps; see formatMessageDate.
                    Text(
                        text = formatMessageDate(message.createdAtMs),
                        color = secondaryColor,
                        fontSize = 12.sp,
                        letterSpacing = 0.24.sp,
                        lineHeight = 18.sp,
                        style = MsgTextStyle,
                    )
                    // The weighted spacer pushes the details row to the end of the date row.
                    if (onDetails != null) {
                        Spacer(modifier = Modifier.weight(1f))
                        // The details row has its own click handler, so a tap on it runs onDetails
                        // rather than the card's onClick.
                        Row(
                            modifier =
                                Modifier
                                    .testTag("notification_view_details")
                                    .keyedInteraction(slotKey)
                                    .height(20.dp)
                                    .noRippleClickable(onClick = onDetails),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(ResourceIds.viewDetails),
                                color = secondaryColor,
                                fontSize = 12.sp,
                                letterSpacing = 0.24.sp,
                                lineHeight = 18.sp,
                                style = MsgTextStyle,
                            )
                            AppIcon(IconType.Right, size = 18.dp, tint = secondaryColor)
                        }
                    }
                }
            }

            // The image is cached under the "notification" namespace by message id, not by URL.
            if (imageUrl != null) {
                CachedAsyncImage(
                    url = imageUrl,
                    cacheNamespace = "notification",
                    cacheKey = message.msgBizId,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .padding(start = 12.dp)
                            .size(54.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xFF222121)),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        // The 999dp corner radius on an 8dp box renders the unread marker as a circle.
        if (unread) {
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 8.dp, end = 8.dp)
                        .size(8.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFFF4D5A))
                        .testTag("notification_unread_dot"),
            )
        }
    }
}

/**
 * For example, a 411dp-wide screen gives 16dp, while an 800dp-wide screen takes the padding from
 * computeLayout(800dp).
 */
@Composable
private fun rememberMessagesHorizontalPadding(): Dp {
    val width = LocalConfiguration.current.screenWidthDp.dp
    return if (width < 600.dp) 16.dp else computeLayout(width).horizontalPadding
}

/**
 * Zero or negative timestamps give an empty string. Otherwise the date uses Locale.ROOT, so digits
 * and separators do not vary by device locale, though the default time zone still decides the day.
 */
private fun formatMessageDate(timestampMs: Long): String {
    if (timestampMs <= 0L) return ""
    return SimpleDateFormat("yyyy.MM.dd", Locale.ROOT).format(Date(timestampMs))
}

/**
 * Uses the same event builder as the card's show event, with "click" as the action.
 */
private fun trackMessageClick(message: InboxMessage) {
    TelemetryHub.track(
        AnalyticsEvents.messageCenterEvent(message.msgBizId, message.messageType, "click", "message_center"),
    )
}

/**
 * The 120dp bottom padding shifts the centered illustration and text above the vertical middle of
 * the area.
 */
@Composable
private fun MessagesEmptyState() {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(bottom = 120.dp)
                .testTag("messages_empty_state"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(DrawableIds.messagesEmpty),
            contentDescription = null,
            modifier = Modifier.size(60.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(ResourceIds.messagesEmptyText),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
            color = Color(0x99D9D9D9),
            fontSize = 16.sp,
            fontWeight = FontWeight.Light,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
        )
    }
}

@Composable
private fun MessagesLoadingPlaceholder(horizontalPadding: Dp) {
    // One transition drives every block, so all placeholders shimmer in the same phase.
    val transition = rememberInfiniteTransition(label = "messages-loading-shimmer")
    // Runs linearly from 0 to 1 over 1400ms, then jumps back to 0 and repeats.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 1400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "messages-loading-shimmer-phase",
    )

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(horizontal = horizontalPadding, vertical = 16.dp)
                .testTag("messages_loading_state"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Five fake rows. Even indices get a thumbnail and a shorter title (0.58 versus 0.72 of
        // the width), and indices divisible by 3 get a longer second line. For example, row 0 is
        // 0.58/0.88 with a thumbnail, row 1 is 0.72/0.76 without one, and row 3 is 0.72/0.88
        // without one.
        repeat(5) { index ->
            val showThumb = index % 2 == 0
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White.copy(alpha = 0.02f))
                        .padding(12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    MessageShimmerBlock(
                        progress = progress,
                        cornerRadius = 6.dp,
                        modifier = Modifier.fillMaxWidth(if (showThumb) 0.58f else 0.72f).height(14.dp),
                    )
                    MessageShimmerBlock(
                        progress = progress,
                        cornerRadius = 5.dp,
                        modifier = Modifier.fillMaxWidth(if (index % 3 == 0) 0.88f else 0.76f).height(11.dp),
                    )
                    // Equal min and max fix the date bar at 72dp whatever the column width.
                    MessageShimmerBlock(
                        progress = progress,
                        cornerRadius = 5.dp,
                        modifier = Modifier.widthIn(min = 72.dp, max = 72.dp).height(10.dp),
                    )
                }
                if (showThumb) {
                    MessageShimmerBlock(
                        progress = progress,
                        cornerRadius = 6.dp,
                        modifier = Modifier.size(54.dp),
                    )
                }
            }
        }
    }
}

/**
 * The block is clipped and filled with the base color, then the moving highlight is drawn on top
 * inside the canvas.
 */
@Composable
internal fun MessageShimmerBlock(
    progress: Float,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier =
            modifier
                .clip(RoundedCornerShape(cornerRadius))
                .background(MessageTexture.overlayLight),
    ) {
        drawShimmer(progress = progress)
    }
}

/**
 * start = -w + 2.4·w·progress, with a band 0.72·w wide. At progress 0 the band spans -w to -0.28w
 * (off the left edge), at 0.5 it starts at 0.2w, and at 1 it starts at 1.4w (off the right edge).
 * The highlight is therefore visible only from about 12% to 83% of each cycle.
 */
private fun DrawScope.drawShimmer(progress: Float) {
    // Forcing at least 1px keeps the gradient span non-zero when a block has zero width.
    val width = size.width.coerceAtLeast(1f)
    val start = -width + width * progress * 2.4f
    val brush =
        Brush.horizontalGradient(
            colors =
                listOf(
                    Color.Transparent,
                    Color(0x14D9D9D9),
                    Color.Transparent,
                ),
            startX = start,
            endX = start + width * 0.72f,
        )
    // Outside the band the gradient clamps to transparent. Plus blending adds the faint highlight
    // onto the base fill rather than replacing it.
    drawRect(brush = brush, blendMode = BlendMode.Plus)
}
