package app.comment.sheet

import app.resources.DrawableIds
import app.resources.ResourceIds
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dialog.ComposableSlots
import dialog.keyedInteraction

@Composable
private fun LikeButton(
    commentId: String,
    liked: Boolean,
    likeCount: Int,
    onClick: () -> Unit
) {
    val description = stringResource(if (liked) ResourceIds.likedDescription else ResourceIds.notLikedDescription)
    // The clickable comes after the height, so the tap area is the full 24dp row, covering both
    // the icon and the count.
    val tapModifier = 
        Modifier
            .height(24.dp)
            .testTag("community_comment_like")
            .keyedInteraction(commentId)
            .clickable(onClick = onClick)
    Row(
        modifier = tapModifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painterResource(if (liked) {
                        DrawableIds.likedIcon
                    } else {
                        DrawableIds.notLikedIcon
                    }),
            description,
            Modifier.size(16.dp),
            if (liked) {
                        // Keep this colour pair the same as the count text below, so the icon and
                        // number change colour together.
                        Color(0xFFFE6849)
                    } else {
                        Color(0xFFACACAC)
                    }
        )
        // The count is hidden when it is zero or negative, but the icon always shows, so the
        // button keeps its place and stays tappable.
        if (likeCount > 0) {
            Text(
                text = formatCount(likeCount),
                color = if (liked) {
                            Color(0xFFFE6849)
                        } else {
                            Color(0xFFACACAC)
                        },
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

@Composable
private fun CommentMetaRow(
    commentId: String,
    meta: String,
    liked: Boolean,
    likeCount: Int,
    onReply: () -> Unit,
    onToggleLike: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = meta,
                color = Color(0xFF7D7D7D),
                fontSize = 11.sp
            )
            // Padding comes after clickable, so the 2dp above and below is part of the tap area.
            Text(
                text = stringResource(ResourceIds.replyLabel),
                modifier = 
                    Modifier
                        .testTag("community_comment_reply")
                        .keyedInteraction(commentId)
                        .clickable(onClick = onReply)
                        .padding(vertical = 2.dp),
                color = Color(0xFFACACAC),
                fontSize = 12.sp
            )
        }
        // The weighted spacer takes all spare width, which pushes the like button to the trailing
        // edge despite the Start arrangement.
        Spacer(Modifier.weight(1f))
        LikeButton(
            commentId,
            liked,
            likeCount,
            onToggleLike
        )
    }
}

private fun ignoreUnusedStrings(placeholder: String, retryLabel: String, emptyMessage: String) {
}

// Runs the IME action only while input is enabled.
private fun KeyboardActionScope.onKeyboardAction(enabled: Boolean, onImeAction: () -> Unit) {
    if (enabled) {
        onImeAction()
    }
}

private fun onCommentTextChanged(text: String, onTextChanged: (String) -> Unit) {
    // Report the input to the shared listener, if one is set, before forwarding it.
    val _context: ((String, String) -> Unit)? = ComposableSlots.renderContext
    // The listener gets the raw text under the fixed key before the caller's handler runs.
    _context?.invoke("community_comments_input", text)
    onTextChanged(text)
}

private fun onFocusChangedCallback(focusState: FocusState, onFocusChanged: (Boolean) -> Unit) {
    // Only this node's own focus is reported; focus held by a child reads as false.
    onFocusChanged(focusState.isFocused)
}

private fun doNothing() {
}
