/*
 * Renders a membership tier's benefits as a titled grid of cards, and a row of tappable quick
 * actions, in Jetpack Compose. The benefits list is cut into rows of three; each card shows an
 * icon and one or two lines of text. Each line is built from segments whose text is looked up by
 * localization key and whose color is parsed from a hex string, with fallbacks when either is
 * unknown. Icons are either bundled drawables, looked up by name, or remote images loaded through
 * a cache. Quick actions lay out as equal-width columns, each a round icon over a label.
 */
package app.profile.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.billing2.BenefitIconType
import app.billing2.BenefitTextLine
import app.billing2.MembershipBenefitItem
import app.billing2.MembershipBenefitTextSegment
import app.billing2.MembershipTierBenefits
import app.design.noRippleClickable
import app.image.CachedAsyncImage as CachedAsyncImageNamed
import app.resources.DrawableIds
import app.resources.ResourceIds

/**
 * Every branch gives a 22dp slot, so the text under the icon starts at the same height in every
 * card whether the icon resolved or not.
 */
@Composable
private fun MembershipBenefitIcon(
    item: MembershipBenefitItem,
    tint: Color,
) {
    when (item.icon.type) {
        BenefitIconType.LOCAL -> {
            // The context is only needed for the by-name drawable lookup in benefitIconResource.
            val context = LocalContext.current
            val resId = benefitIconResource(context, item.icon.value)
            if (resId != null) {
                Image(
                    painter = painterResource(resId),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    colorFilter = ColorFilter.tint(tint),
                )
            } else {
                // An unknown drawable name leaves an empty 22dp slot instead of collapsing it, so
                // the card's layout does not shift.
                Spacer(modifier = Modifier.size(22.dp))
            }
        }

        BenefitIconType.REMOTE -> {
            // Cache entries are keyed by the item id under a fixed namespace, not by the URL.
            // Unlike local icons, no tint is applied here.
            CachedAsyncImageNamed(
                url = item.icon.value,
                cacheNamespace = "membership-benefit-icon",
                cacheKey = item.id,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Joins the line's segments into one string and gives each segment its own span color, so one line
 * can mix accent and plain colors.
 */
@Composable
private fun MembershipBenefitLine(
    line: BenefitTextLine,
    benefits: MembershipTierBenefits,
) {
    // The length read before each append marks where that segment starts. For segments "Up to "
    // and "3", the spans cover 0..6 and 6..7. An empty segment gives a zero-length span.
    val annotated = buildAnnotatedString {
        line.segments.forEach { segment ->
            val start = length
            append(segment.localizedMembershipBenefitSegment(benefits))
            addStyle(
                style = SpanStyle(color = parseSegmentColor(segment.colorHex)),
                start = start,
                end = length,
            )
        }
    }
    MembershipBenefitText(text = annotated)
}

/**
 * Shared text style for benefit lines. includeFontPadding = false drops Android's extra font
 * padding above and below, so line spacing follows the 16sp line height alone.
 */
@Composable
fun MembershipBenefitText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 12.sp,
        letterSpacing = 0.24.sp,
        textAlign = TextAlign.Start,
        lineHeight = 16.sp,
        style = TextStyle(
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

/**
 * Lays out the title, a 24dp gap, then the card rows. Empty benefits render only the title and the
 * gap.
 */
@Composable
fun MembershipBenefitsSection(
    title: String,
    benefits: MembershipTierBenefits,
    titleColor: Color,
    outerBottomPadding: Dp,
) {
    // Groups cards in threes. Seven benefits give rows of 3, 3 and 1.
    val chunkedBenefits = benefits.benefits.chunked(3)
    val spacing = 8.dp
    val rowSpacing = 10.dp
    val cardPadding = 16.dp
    val minCardHeight = 109.dp

    // Top and side padding are fixed. The bottom padding comes from the caller.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = outerBottomPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = titleColor,
            fontSize = 16.sp,
            fontStyle = FontStyle.Normal,
            fontWeight = FontWeight.W600,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = 0.32.sp,
            lineHeight = 20.sp,
            style = TextStyle(
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None,
                ),
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Each row measures at its tallest card's intrinsic height. Together with fillMaxHeight on
        // the cards, this makes every card in a row equally tall, and never shorter than 109dp.
        chunkedBenefits.forEachIndexed { rowIndex, rowItems ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) splits the row width evenly among three slots, minus the two 8dp
                // gaps.
                rowItems.forEach { item ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .defaultMinSize(minHeight = minCardHeight)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF1D1D1D))
                            .padding(
                                start = cardPadding,
                                top = cardPadding,
                                end = 8.dp,
                                bottom = cardPadding,
                            ),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The icon reuses the title color, so the card accents match the section
                        // heading.
                        MembershipBenefitIcon(item = item, tint = titleColor)
                        // This weighted spacer takes up the spare height, pushing the text to the
                        // bottom of the card. It keeps at least 23dp between icon and text.
                        Spacer(
                            modifier = Modifier
                                .weight(1f)
                                .defaultMinSize(minHeight = 23.dp),
                        )
                        Column(horizontalAlignment = Alignment.Start) {
                            MembershipBenefitLine(line = item.firstLine, benefits = benefits)
                            // A benefit may have only one text line.
                            item.secondLine?.let { line ->
                                MembershipBenefitLine(line = line, benefits = benefits)
                            }
                        }
                    }
                }
                // Fill incomplete rows so every card keeps the same width.
                repeat(3 - rowItems.size) {
                    // In the seven-item example, the last row gets two of these spacers. A full
                    // row gets none, since 3 - 3 is 0.
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .defaultMinSize(minHeight = minCardHeight),
                    )
                }
            }
            // Gaps go only between rows, so nothing is added after the last row. A single row gets
            // none.
            if (rowIndex < chunkedBenefits.lastIndex) {
                Spacer(modifier = Modifier.height(rowSpacing))
            }
        }
    }
}

/**
 * Action columns share the width equally, whatever the list size. Each column carries its action's
 * test tag and runs its onClick without a ripple.
 */
@Composable
fun MembershipQuickActions(
    actions: List<MembershipAction>,
    iconTint: Color,
    iconBackground: Color,
) {
    // The 30dp side padding is applied after the minimum height, so it narrows the row's content
    // but not its height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 68.dp)
            .padding(horizontal = 30.dp),
        verticalAlignment = Alignment.Top,
    ) {
        actions.forEach { action ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minHeight = 68.dp)
                    .testTag(action.testTag)
                    .noRippleClickable(onClick = action.onClick),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A corner radius of 48dp on a 48dp box is at least half its size, so the clip
                // gives a full circle.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(48.dp))
                        .background(iconBackground),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(action.icon),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        colorFilter = ColorFilter.tint(iconTint),
                    )
                }
                // Unlike the benefit text, the label keeps Android font padding.
                Text(
                    stringResource(action.label),
                    color = Color(0xFFE8E8E8),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        platformStyle = PlatformTextStyle(includeFontPadding = true),
                    ),
                )
            }
        }
    }
}

/**
 * Maps a known localization key to a string resource and falls back to the segment's own text for
 * any other key. Several resources hold two lines split by '\n', with the "first"/"second" keys
 * taking each half. If the resource has no '\n', substringBefore and substringAfter both return
 * the whole string, so both halves show the full text. The concurrency keys split the formatted
 * first line around the task count. If that line were "Run 3 tasks at once" with a count of 3,
 * then prefix, value and suffix become "Run ", "3" and " tasks at once". Only the first occurrence
 * of the number splits it.
 */
@Composable
private fun MembershipBenefitTextSegment.localizedMembershipBenefitSegment(
    benefits: MembershipTierBenefits,
): String = when (localizationKey) {
    "daily.first.prefix" ->
        stringResource(ResourceIds.membershipBenefitDailyFirstPrefixFormatted)
    "daily.first.accent" ->
        stringResource(ResourceIds.membershipBenefitDailyFirstFormatted)
    "daily.first" ->
        stringResource(ResourceIds.membershipBenefitDailyFormatted).substringBefore('\n')
    "daily.second" ->
        stringResource(ResourceIds.membershipBenefitDailyFormatted).substringAfter('\n')
    "concurrency.prefix" ->
        membershipConcurrencyFirstLine(benefits).substringBefore(benefits.maxConcurrentTasks.toString())
    "concurrency.value" ->
        benefits.maxConcurrentTasks.toString()
    "concurrency.second" ->
        stringResource(
            ResourceIds.membershipBenefitConcurrencyFormatted,
            benefits.maxConcurrentTasks,
        ).substringAfter('\n')
    "concurrency.suffix" ->
        membershipConcurrencyFirstLine(benefits).substringAfter(benefits.maxConcurrentTasks.toString())
    "priority.accent" ->
        stringResource(ResourceIds.membershipBenefitPriorityAccentFormatted)
    "priority.rest" ->
        stringResource(ResourceIds.membershipBenefitPriorityFormatted)
    "commercial.prefix" ->
        stringResource(ResourceIds.membershipBenefitCommercialPrefixFormatted)
    "commercial.accent" ->
        stringResource(ResourceIds.membershipBenefitCommercialAccentFormatted)
    "audio.prefix" ->
        stringResource(ResourceIds.membershipBenefitAudioFormatMultiple)
    "audio.mp3" ->
        "MP3"
    "audio.wav" ->
        "WAV"
    "early_access.first" ->
        stringResource(ResourceIds.membershipBenefitEarlyAccessFormattedMultiple).substringBefore('\n')
    "early_access.second" ->
        stringResource(ResourceIds.membershipBenefitEarlyAccessFormattedMultiple).substringAfter('\n')
    else -> text
}

/**
 * Formats the concurrency resource with the task count and keeps only the text before the first
 * newline. The prefix and suffix keys both split this same string.
 */
@Composable
private fun membershipConcurrencyFirstLine(benefits: MembershipTierBenefits): String =
    stringResource(
        ResourceIds.membershipBenefitConcurrencyFormatted,
        benefits.maxConcurrentTasks,
    ).substringBefore('\n')

/**
 * parseColor throws on strings it can't read, such as a missing '#' or a bad length. runCatching
 * turns any failure into the light grey that the quick-action labels also use.
 */
private fun parseSegmentColor(colorHex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(colorHex)) }
        .getOrElse { Color(0xFFE8E8E8) }

/**
 * Known icon names, in both the camel-case and snake-case forms, map straight to fixed drawable
 * ids. Any other name is looked up at runtime as a drawable in the app's own package.
 */
private fun benefitIconResource(context: Context, source: String): Int? {
    return when (source) {
        "MembershipBenefitDaily", "membership_benefit_daily" -> DrawableIds.membershipBenefitDaily
        "MembershipBenefitConcurrency", "membership_benefit_concurrency" -> DrawableIds.membershipBenefitConcurrency
        "MembershipBenefitPriority", "membership_benefit_priority" -> DrawableIds.membershipBenefitPriority
        "MembershipBenefitCommercial", "membership_benefit_commercial" -> DrawableIds.membershipBenefitCommercial
        "MembershipBenefitAudio", "membership_benefit_audio" -> DrawableIds.membershipBenefitAudio
        "MembershipBenefitEarlyAccess", "membership_benefit_early_access" -> DrawableIds.membershipBenefitEarlyAccess
        else -> {
            // getIdentifier returns 0 when no drawable has that name. takeIf turns this into null,
            // which the caller shows as a blank slot.
            val resId = context.resources.getIdentifier(source, "drawable", context.packageName)
            resId.takeIf { it != 0 }
        }
    }
}
