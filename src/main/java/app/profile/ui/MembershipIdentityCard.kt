/*
 * Draws a tier-styled membership card from plain parameters and keeps no state of its own. The
 * card is a clipped Box with a cropped background image, and a column is stretched over it. The
 * column's top row holds the avatar, the name with a tier badge, and the expiry text. Its bottom
 * row holds a tappable credits block and an optional cancel pill. `isPro` is computed once and
 * chooses the background drawable, the badge's free flag and, through `cardBg`, the badge colour.
 * The two callbacks run only when their areas are tapped.
 */
package app.profile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppShapes
import app.design.BrandColors
import app.design.noRippleClickable
import app.download.ProfileKeys
import app.image.CachedAsyncImage as CachedAsyncImageNamed
import app.resources.DrawableIds
import app.resources.FontRes
import app.resources.StringIds

/**
 * 会员卡: professional/free background, 45dp bordered avatar, name + tier badge row,
 * two-line expiry, purchased credits (SemiBold 18) + 已购信用点 + chevron,
 * cancel pill only when [showCancel].
 */
@Composable
internal fun MembershipIdentityCardContent(
    tier: MembershipTier,
    name: String?,
    avatarUrl: String?,
    accountId: Int,
    credits: Long,
    expiryLine: String,
    onCreditsManagement: () -> Unit,
    onCancelSubscriptionRequest: () -> Unit,
    showCancel: Boolean,
) {
    // Only `MembershipTier.Professional` counts as pro, so every other tier gets the free styling.
    // `cardBg` is used only as the badge colour, because the card surface comes from the drawable
    // below.
    val isPro = tier == MembershipTier.Professional
    val cardBg = if (isPro) BrandColors.primary else Color(0xFF34B5FF)

    // Padding comes before clip, so the 12dp rounded corners apply to the inset card and not to
    // the full width. Everything drawn inside is clipped to that shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 0.dp)
            .clip(RoundedCornerShape(12.dp))
            .testTag("membership_identity_card_background"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The image is decorative, so it has no content description. Crop scaling with centre
        // alignment fills the card without distortion and trims the overflow evenly from both
        // sides.
        Image(
            painter = painterResource(
                if (isPro) DrawableIds.membership_card_professional_bg else DrawableIds.membership_card_free_bg
            ),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop,
        )

        // `matchParentSize` lets this column take the Box's size without affecting it, so the
        // card's height is set by the background image and the caller's constraints.
        // `SpaceBetween` then pins the avatar row to the top edge and the credits row to the
        // bottom edge.
        Column(
            modifier = Modifier
                .matchParentSize()
                .testTag("membership_identity_card"),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // 上方主体：头像 + 文案
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 21.dp, end = 12.dp, bottom = 0.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Clip and border both use `CircleShape`, so the 1dp ring sits on the rim of the
                // round 45dp avatar.
                Box(
                    modifier = Modifier
                        .size(45.dp)
                        .clip(CircleShape)
                        .border(width = 1.dp, color = Color(0xFFE8E8E8), shape = CircleShape),
                    contentAlignment = Alignment.TopStart
                ) {
                    // One fallback painter serves three cases: a blank URL, the loading
                    // placeholder and a load error. The default avatar therefore shows whenever no
                    // remote image is available.
                    val fallback = painterResource(DrawableIds.avatar_default)
                    // A null, empty or whitespace-only URL skips the remote load completely and
                    // shows the static default.
                    if (avatarUrl.isNullOrBlank()) {
                        Image(
                            painter = fallback,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // The cache entry uses the "avatar" namespace and a key built from
                        // `accountId` through `ProfileKeys.accountKey`, not the URL string.
                        CachedAsyncImageNamed(
                            url = avatarUrl,
                            cacheNamespace = "avatar",
                            cacheKey = ProfileKeys.accountKey(accountId),
                            contentDescription = "avatar",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            placeholderPainter = fallback,
                            errorPainter = fallback
                        )
                    }
                }

                // `weight(1f)` gives this text column all the width left after the 45dp avatar,
                // which keeps long names and expiry lines inside the card.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A null or blank name falls back to the default-name string. `weight(1f, fill
                    // = false)` lets a long name shrink and ellipsize on one line so the badge
                    // stays visible. A short name keeps its natural width, so the badge sits right
                    // after it.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // 昵称标题
                        Text(
                            text = name?.takeIf { it.isNotBlank() }
                                ?: stringResource(StringIds.me_name_default),
                            color = Color(0xFF121212),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                        Spacer(Modifier.width(4.dp))
                        // `!isPro` means every non-Professional tier shows the free badge variant.
                        MembershipTierBadge(isFree = !isPro, color = cardBg)
                    }

                    // The expiry text below is limited to two lines and sets no overflow, so any
                    // third line is cut off without an ellipsis.
                    Spacer(Modifier.height(6.dp))

                    // 时间文本框
                    Text(
                        text = expiryLine,
                        color = Color(0xFF434343),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        maxLines = 2,
                        modifier = Modifier.testTag("membership_current_expiry")
                    )
                }
            }
            // 下方主体：文本框 + 按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 59.5.dp, top = 0.dp, end = 12.dp, bottom = 16.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start
            ) {
                // The credit count, label and chevron form a single tap target that calls
                // `onCreditsManagement`.
                Column(
                    modifier = Modifier
                        .testTag("membership_card_credits")
                        .noRippleClickable(onClick = onCreditsManagement),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The count is printed with `Long.toString`, so it has no digit grouping:
                    // 12500 appears as "12500", and a negative value keeps its minus sign.
                    val fontFamily = FontFamily(
                        Font(
                            FontRes.font_rubik,
                            weight = FontWeight.SemiBold
                        )
                    )
                    // 积分文本框
                    Text(
                        text = credits.toString(),
                        color = Color(0xFF121212),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = fontFamily,
                        lineHeight = 22.sp
                    )

                    // 标题 + 箭头
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // 标题
                        Text(
                            text = stringResource(StringIds.membership_credits_bought),
                            color = Color(0xFF7D7D7D),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily(
                                Font(
                                    FontRes.font_readexpro_regular,
                                    weight = FontWeight.Normal
                                )
                            ),
                            lineHeight = 18.sp
                        )

                        // The 16dp chevron is decorative and has no content description. It
                        // follows the label on the same centred row.
                        Image(
                            painter = painterResource(DrawableIds.ic_chevron_right),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }

                // The weighted spacer takes all spare width and pushes the cancel pill to the
                // right edge. When there is no pill, it simply fills the rest of the row.
                Spacer(Modifier.weight(1f))

                // When `showCancel` is false, nothing is laid out here, and this card offers no
                // way to reach `onCancelSubscriptionRequest`.
                if (showCancel) {
                    // Modifier order matters here. The minimum size keeps the pill at least
                    // 91×32dp. Clip comes before background, so the dark fill follows
                    // `AppShapes.defaultShape`. The click handler comes before padding, so taps on
                    // the padded margin also trigger the cancel request.
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minWidth = 91.dp, minHeight = 32.dp)
                            .testTag("membership_cancel_subscription")
                            .clip(AppShapes.defaultShape)
                            .background(Color(0xFF1D1D1D))
                            .noRippleClickable(onClick = onCancelSubscriptionRequest)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Light grey text on the near-black pill uses the cancel-title string
                        // resource at 14sp.
                        Text(
                            text = stringResource(StringIds.membership_professional_cancel_title),
                            color = Color(0xFFE8E8E8),
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}
