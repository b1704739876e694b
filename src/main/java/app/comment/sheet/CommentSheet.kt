/*
 * Compose building blocks for a comment sheet: an author line with an optional badge, tappable
 * action rows, a compact count formatter and the comment input bar. CommentInputBar holds no state
 * of its own; the caller owns the text, focus requester and enabled flag. Edits, focus changes and
 * the IME Send action pass through onCommentTextChanged, onFocusChangedCallback and
 * onKeyboardAction, which receive the caller's callbacks. When input is disabled, the bar keeps
 * its shape but only reports taps through onLockedBarClick.
 */
package app.comment.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppShapes
import app.resources.R
import kotlin.math.round
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.LineHeightStyle
import app.design.BrandColors
import app.resources.AppStrings
import app.resources.DrawableIds
import community.TextLengthCounter

/**
 * Shows the author name in grey. When showBadge is true, it adds a pill label whose background
 * uses the same orange RGB as its text at alpha 0x1A, so the pill reads as a faint tint of the
 * label colour.
 */
@Composable
internal fun AuthorLine(
    author: String,
    showBadge: Boolean = false,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = author,
            color = Color(0xFFACACAC),
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
        )
        if (showBadge) {
            Text(
                text = stringResource(R.string.comment_topic_post_badge),
                modifier = Modifier
                    .clip(AppShapes.defaultShape)
                    .background(Color(0x1AFE6849))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = Color(0xFFFE6849),
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * The 52dp row is clickable before padding is applied, so the whole width, including the 16dp side
 * padding, is the touch target. The tag is applied for tests, and the label doubles as the icon's
 * content description.
 */
@Composable
internal fun CommentActionRow(
    tag: String,
    label: String,
    iconRes: Int,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Color.Unspecified leaves the drawable's own colours untouched instead of tinting it.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified,
        )
        Text(
            text = label,
            color = Color(0xFFE8E8E8),
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 18.sp,
        )
    }
}

/**
 * The million branch starts at 999_950 rather than 1_000_000 because that is where rounding
 * reaches 1000k. For example, 999_950 gives 0.99995, then 9.9995, which rounds to 10, giving "1m".
 * 999_949 stays in the k branch as "999.9k". 1_500 gives "1.5k", 2_000 gives "2k", and negative
 * counts show "0".
 */
internal fun formatCount(count: Int): String = when {
    count >= 999_950 -> formatWithSuffix(count / 1_000_000f, "m")
    count >= 1_000 -> formatWithSuffix(count / 1_000f, "k")
    else -> count.coerceAtLeast(0).toString()
}

// Rounds to one decimal place and drops the fraction when it is zero.
private fun formatWithSuffix(value: Float, suffix: String): String {
    // kotlin.math.round sends ties to the even integer. So 1_250 gives 12.5, which becomes 12,
    // shown as "1.2k".
    val rounded = round(value * 10f) / 10f
    // A whole value such as 2.0 goes through toInt so the output is "2k" rather than "2.0k".
    return if (rounded % 1f == 0f) "${rounded.toInt()}$suffix" else "$rounded$suffix"
}

// Part of CommentSheet.kt: lays out the comment input bar with its avatar, text field,
// character counter and send control. Members used here, declared in CommentSheetKt.kt:
//   CommentAvatar, onKeyboardAction, onFocusChangedCallback, onCommentTextChanged
@Composable
internal fun CommentInputBar(
    commentText: String, avatarUrl: String?, avatarCacheKey: String?, replyingTo: String?,
    focusRequester: FocusRequester, inputEnabled: Boolean,
    onTextChange: (String) -> Unit, onSend: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onLockedBarClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Whitespace-only text counts as no text. This disables the send button and is the hasText
    // value passed to onKeyboardAction.
    val hasText = commentText.isNotBlank()
    val canSend = inputEnabled && hasText
    val fallback = stringResource(AppStrings.commentSendDescription)
    // Shared by the editable text style and the locked-state display text, so the draft looks the
    // same in both modes.
    val unicodeColor = Color(0xFFE8E8E8)
    val textStyle = TextStyle(
        color = unicodeColor,
        fontSize = 14.sp,
        lineHeight = 22.4.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.Both,
        ),
    )
    // Avatar, rounded input capsule and send button, all anchored to the bottom.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The 6dp bottom padding matches the capsule's bottom padding. The 32dp avatar therefore
        // lines up with the 32dp send button under the row's bottom alignment.
        Box(modifier = Modifier.padding(bottom = 6.dp)) {
            CommentAvatar(avatarCacheKey, avatarUrl, 32, "avatar", Modifier.testTag("community_comments_composer_avatar"))
        }
        // The capsule grows with the text between 44dp and 168dp. When input is disabled, it swaps
        // its test tag and becomes a single button that calls onLockedBarClick. Otherwise, no
        // click handler is added and taps reach the text field.
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp, max = 168.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF222222))
                // inputEnabled=false：保留外形，点击交给 onLockedBarClick
                .testTag(if (inputEnabled) "community_comments_input_container" else "community_comments_input_gate")
                .then(if (!inputEnabled) Modifier.clickable(role = Role.Button, onClick = onLockedBarClick) else Modifier)
                .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(
                modifier = Modifier.weight(1f).heightIn(min = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the enabled state creates a focusable field. The disabled branch renders
                // static Text, so focusRequester is not attached there and the keyboard cannot
                // open.
                if (inputEnabled) {
                    // onSend in KeyboardActions uses the hasText captured in this composition, so
                    // the IME Send key follows the same blank-text rule as the button.
                    BasicTextField(
                        value = commentText,
                        onValueChange = { onCommentTextChanged(it, onTextChange) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .onFocusChanged { onFocusChangedCallback(it, onFocusChange) }
                            .testTag("community_comments_input"),
                        singleLine = false,
                        minLines = 1,
                        maxLines = 8,
                        textStyle = textStyle,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { onKeyboardAction(hasText, onSend) }),
                        cursorBrush = SolidColor(Color(0xFFFE6849)),
                        decorationBox = { innerTextField ->
                            if (commentText.isEmpty()) {
                                // The placeholder shows only when the text is empty, not merely
                                // blank, so typed spaces hide it while sending stays disabled. The
                                // reply placeholder receives replyingTo.orEmpty() as its format
                                // argument.
                                Text(text = stringResource(if (replyingTo != null) AppStrings.commentReplyPlaceholder else AppStrings.commentInputPlaceholder, replyingTo.orEmpty()), color = Color(0xFF5A5A5A), style = textStyle)
                            }
                            innerTextField()
                        }
                    )
                } else {
                    // Mirrors the editable field's placeholder rule, so a locked bar still shows
                    // either the draft or the matching placeholder, up to 8 lines.
                    val displayText = if (commentText.isEmpty())
                        stringResource(if (replyingTo != null) AppStrings.commentReplyPlaceholder else AppStrings.commentInputPlaceholder, replyingTo.orEmpty())
                        else commentText
                    val textColor = if (commentText.isEmpty()) Color(0xFF5A5A5A) else unicodeColor
                    Text(text = displayText, modifier = Modifier.fillMaxWidth(), color = textColor, maxLines = 8, style = textStyle)
                }
                // 超限时展示「-超出字数」
                val overLimit = TextLengthCounter.overLimitBy(commentText)
                // Only a positive overflow from TextLengthCounter is shown, as "-N" in orange. For
                // example, a result of 5 shows "-5". This count does not affect canSend.
                if (overLimit > 0) {
                    Text(
                        text = "-$overLimit",
                        color = Color(0xFFFE6849),
                        fontSize = 12.sp,
                    )
                }
            }
            // The circle uses the brand colour only when canSend is true, and dark grey otherwise.
            val sendBase = Modifier.size(32.dp).clip(CircleShape).background(
                if (canSend) BrandColors.primary else Color(0xFF303030)
            )
            // Clickable only while input is enabled, and only once there is text to send.
            val sendMod = (if (inputEnabled) sendBase.clickable(enabled = canSend, role = Role.Button, onClick = onSend)
            else sendBase).testTag("community_comments_send")
            // The icon tint dims in step with the background, and its content description comes
            // from the send string resource.
            Box(modifier = sendMod, contentAlignment = Alignment.Center) {
                Icon(painterResource(DrawableIds.sendIcon), contentDescription = fallback, modifier = Modifier.size(20.dp), tint = if (canSend) Color(0xFFE8E8E8) else Color(0xFF434343))
            }
        }
    }
}
