/*
 * Converts community comment and reply records into the app's display models. Each model gets a
 * fallback user name, a relative time label, a creator flag and an avatar color pair chosen the
 * same way every time. The comment mapper runs each nested reply through the reply mapper, and
 * both share the same color picker and time formatter.
 */
package app.comments

import android.content.Context
import androidx.compose.ui.graphics.Color
import community.CommunityComment
import community.CommunityReply
import app.resources.ResourceIds

/**
 * Primary and secondary avatar color pairs; the picker indexes this list by seed hash, so its size
 * is the modulus.
 */
private val avatarColors = listOf(
    Color(0xFFC2704A) to Color(0xFF5E2E22),
    Color(0xFF3D4763) to Color(0xFF1B2030),
    Color(0xFF3A5A40) to Color(0xFF16241B),
    Color(0xFF6A3A5A) to Color(0xFF2A1620),
    Color(0xFF4A5A6A) to Color(0xFF1B2530),
    Color(0xFF6A5A3A) to Color(0xFF2A2416),
)

fun CommunityComment.toCommentPageUi(
    context: Context,
    localized: (Int) -> String,
    isCreator: (String) -> Boolean,
): AppComment {
    // Seeds by id, or by nickname when the id is blank, so the same comment keeps the same colors
    // across mappings.
    val colors = pickAvatarColor(id.ifBlank { nickname })
    return AppComment(
        commentId = id,
        userId = userId,
        userName = nickname.ifBlank { localized(ResourceIds.defaultUserName) },
        text = content,
        time = formatRelativeTime(context, createdAtMs),
        likeCount = likeCount,
        liked = liked,
        replyCount = replyCount,
        replies = replies.map { it.toCommentUi(context, localized, isCreator) },
        avatarUrl = avatarUrl,
        primaryColor = colors.first,
        secondaryColor = colors.second,
        creator = isCreator(userId),
    )
}

/**
 * fallbackName becomes replyToName only when the reply has no replyToNickname; the comment mapper
 * passes none, so its replies keep null there.
 */
fun CommunityReply.toCommentUi(
    context: Context,
    localized: (Int) -> String,
    isCreator: (String) -> Boolean,
    fallbackName: String? = null,
): AppReply {
    val colors = pickAvatarColor(commentId.ifBlank { nickname })
    return AppReply(
        id = commentId,
        userId = userId,
        name = nickname.ifBlank { localized(ResourceIds.defaultUserName) },
        text = content,
        time = formatRelativeTime(context, createdAtMs),
        likeCount = likeCount,
        liked = liked,
        replyToName = replyToNickname ?: fallbackName,
        avatarUrl = avatarUrl,
        color0 = colors.first,
        color1 = colors.second,
        isCreator = isCreator(userId),
    )
}

/**
 * For example, a hash of -7 with six colors gives (-7 % 6 + 6) % 6 = (-1 + 6) % 6 = 5.
 */
private fun pickAvatarColor(seed: String): Pair<Color, Color> {
    // Keeps the index non-negative for negative hash codes.
    val index = (seed.hashCode() % avatarColors.size + avatarColors.size) % avatarColors.size
    return avatarColors[index]
}

private fun formatRelativeTime(context: Context, createdAtMs: Long): String {
    if (createdAtMs <= 0L) return context.getString(ResourceIds.justNow)
    val diff = System.currentTimeMillis() - createdAtMs
    val minute = 60_000L
    val hour = 60L * minute
    val day = 24L * hour
    val month = 30L * day
    // Each band divides by its unit and truncates, so 150 minutes shows as 2 hours. A future
    // timestamp gives a negative diff and shows as just now. Months are fixed at 30 days.
    return when {
        diff < minute -> context.getString(ResourceIds.justNow)
        diff < hour -> context.getString(ResourceIds.minutesAgo, diff / minute)
        diff < day -> context.getString(ResourceIds.hoursAgo, diff / hour)
        diff < month -> context.getString(ResourceIds.daysAgo, diff / day)
        else -> context.getString(ResourceIds.monthsAgo, diff / month)
    }
}
