/*
 * Shows a bottom sheet of share targets and reports which one the user taps through callbacks.
 * ShareSheet builds an action list with copy link first, then the given channels in order, then a
 * trailing more action. It sizes every action to an equal width in a horizontally scrolling row.
 * Each action is drawn by shareActionItem, which routes its tap to the callback for its kind. The
 * close control in shareSheetHeader and dismissal of the sheet both call onDismiss.
 */
package app.comment.sheet

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.HHBottomSheet
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.share2.AvailableShareChannel
import kotlin.math.min

/**
 * Icon diameter shared by channel icons and the copy-link and more icons, so every circle in the
 * row has the same size.
 */
private val actionSize = 52.dp

/**
 * Nothing is composed while visible is false, so the caller owns visibility and must flip it to
 * false in onDismiss for the sheet to go away.
 */
@Composable
fun ShareSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String? = null,
    channels: List<AvailableShareChannel> = emptyList(),
    onChannelSelected: (AvailableShareChannel) -> Unit = {},
    onCopyLink: () -> Unit = {},
    onMore: () -> Unit = {},
) {
    // Returning early drops the remembered items and scroll state, so reopening the sheet starts
    // scrolled back to the first action.
    if (!visible) return

    // Keyed on channels, so the list is rebuilt only when a channels value not equal to the last
    // one is passed.
    val items =
        remember(channels) {
            buildList {
                // Copy link and more are always added, so items has at least two entries even when
                // channels is empty.
                add(TaskStatus.CopyLink)
                channels.forEach { channel ->
                    add(TaskStatus.Channel(channel))
                }
                add(TaskStatus.More)
            }
        }

    HHBottomSheet(
        onDismiss = onDismiss,
        skipPartiallyExpanded = true,
        containerColor = Color(0xFF121212),
        scrimColor = Color(0xFF020202).copy(alpha = 0.7f),
        showDragHandle = false,
        testTag = "share_backdrop",
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(top = 16.dp, bottom = 26.dp)
                    .testTag("share_sheet"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            shareSheetHeader(onClose = onDismiss)

            Spacer(modifier = Modifier.height(28.dp))

            // BoxWithConstraints exposes maxWidth, measured inside the 16.dp horizontal padding,
            // which the item width below is derived from.
            BoxWithConstraints(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .testTag("share_actions_row"),
            ) {
                // Each item takes an equal share of the width, fitting at most 5.5 items.
                val visibleCount = min(items.size.toFloat(), 5.5f)
                // Dividing by the item count when it is under 5.5 makes a short list fill the row
                // exactly. For example, 3 channels give 5 items, each a fifth of maxWidth. With 10
                // channels there are 12 items, each maxWidth / 5.5, so on a 328.dp row each is
                // about 59.6.dp and half an item shows at the edge. The count is never below 2, so
                // the division is never by zero.
                val itemWidth = maxWidth / visibleCount
                Row(
                    modifier =
                        Modifier
                            .horizontalScroll(rememberScrollState())
                            .testTag("share_action_row"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Items are laid out in list order, so copy link is leftmost and more is
                    // rightmost.
                    items.forEach { item ->
                        shareActionItem(
                            item = item,
                            itemWidth = itemWidth,
                            onChannelSelected = onChannelSelected,
                            onCopyLink = onCopyLink,
                            onMore = onMore,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun shareSheetHeader(onClose: () -> Unit) {
    val closeContentDescription = stringResource(ResourceIds.T9)
    // Remembered so the same interaction source survives recomposition. Passing it with indication
    // set to null shows no ripple when the close control is pressed.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(24.dp)
                .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = stringResource(ResourceIds.X9),
            modifier = Modifier.align(Alignment.CenterStart),
            color = Color(0xFFE8E8E8),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            letterSpacing = 0.32.sp,
            lineHeight = 24.sp,
            textAlign = TextAlign.Start,
        )
        // The 24.dp box is the whole tap target for closing and calls the same onClose as
        // dismissing the sheet.
        Box(
            modifier =
                Modifier
                    .align(Alignment.CenterEnd)
                    .size(24.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClose,
                    )
                    .testTag("share_close"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(DrawableIds.v1),
                contentDescription = closeContentDescription,
                modifier = Modifier.size(24.dp),
                tint = Color.Unspecified,
            )
        }
    }
}

/**
 * Chooses a label, test tag and click handler by item kind, then draws a fixed-width column with
 * the icon over a one-line label.
 */
@Composable
private fun shareActionItem(
    item: TaskStatus,
    itemWidth: Dp,
    onChannelSelected: (AvailableShareChannel) -> Unit,
    onCopyLink: () -> Unit,
    onMore: () -> Unit,
) {
    val label: String
    val testTag: String
    val onClick: () -> Unit

    // Each val is assigned in every branch, so this when must cover every item kind for the code
    // to compile. A channel's test tag embeds its key, so two channels with the same key would
    // share a tag.
    when (item) {
        is TaskStatus.Channel -> {
            label = stringResource(item.channel.labelRes)
            testTag = "share_channel_${item.channel.key}"
            onClick = { onChannelSelected(item.channel) }
        }

        TaskStatus.CopyLink -> {
            label = stringResource(ResourceIds.U9)
            testTag = "share_copy_link"
            onClick = onCopyLink
        }

        TaskStatus.More -> {
            label = stringResource(ResourceIds.V9)
            testTag = "share_more"
            onClick = onMore
        }
    }

    // The width comes from the caller, so all items match and the row scrolls as one strip. The
    // whole column, icon and label together, is the click target.
    Column(
        modifier =
            Modifier
                .width(itemWidth)
                .clickable(onClick = onClick)
                .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Channel icons come from the channel's own resource, while copy link and more use fixed
        // drawables through shareSystemActionIcon. The label doubles as the icon's content
        // description.
        when (item) {
            is TaskStatus.Channel ->
                Image(
                    painter = painterResource(item.channel.iconRes),
                    contentDescription = label,
                    modifier =
                        Modifier
                            .size(actionSize)
                            .clip(CircleShape),
                )

            TaskStatus.CopyLink ->
                shareSystemActionIcon(
                    iconRes = DrawableIds.w1,
                    label = label,
                )

            TaskStatus.More ->
                shareSystemActionIcon(
                    iconRes = DrawableIds.H2,
                    label = label,
                )
        }
        // Limited to one line and clipped, so a long label is cut at the item width rather than
        // wrapping or making the item taller.
        Text(
            text = label,
            modifier = Modifier.padding(top = 12.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 17.sp,
            overflow = TextOverflow.Clip,
            maxLines = 1,
        )
    }
}

/**
 * Draws a drawable resource clipped to an actionSize circle, matching how channel icons are drawn.
 */
@Composable
private fun shareSystemActionIcon(
    iconRes: Int,
    label: String,
) {
    Image(
        painter = painterResource(iconRes),
        contentDescription = label,
        modifier =
            Modifier
                .size(actionSize)
                .clip(CircleShape),
    )
}
