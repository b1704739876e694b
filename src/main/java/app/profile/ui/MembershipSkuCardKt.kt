/*
 * Renders one selectable membership plan card, with the period name, an optional yearly discount
 * badge and a per-month line on the left and a large price on the right. The price is the store's
 * display string when present, otherwise it is built by formatPrice, and stylePriceText shrinks
 * its currency prefix. Selection switches the background and adds the gradient border. A layout
 * callback reports visibility through onVisible.
 */
package app.profile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.billing2.BillingPlan
import app.billing2.MembershipTierBenefits
import app.design.BrandColors2
import app.design.noRippleClickable
import app.resources.ResourceIds
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Used only for the 1.5 dp border of a selected card; the stop offsets are fractions of the card's
 * width.
 */
private val borderBrush = Brush.horizontalGradient(
    0.0817f to Color(0xFF34B5FF),
    0.3125f to Color(0xFFD4D36D),
    0.55f to Color(0xFFFFAE2C),
    0.95f to BrandColors2.accent,
)

@Composable
fun MembershipSkuCard(
    plan: BillingPlan,
    benefits: MembershipTierBenefits,
    selected: Boolean,
    onVisible: () -> Unit = {},
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    val isYearly = plan.isYearly()
    val durationLabel =
        if (isYearly) ResourceIds.membership_period_yearly_name
        else ResourceIds.membership_period_monthly_name
    // The store-supplied price wins, so formatPrice and its currency handling only run when
    // storeDisplayPrice is null.
    val priceText = plan.storeDisplayPrice ?: formatPrice(plan.amount, plan.currency)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords ->
                // Reports the card as visible once at least half of it lies within the root bounds.
                val bounds = coords.boundsInRoot()
                // The root's height is the screen bound; the top bound is 0 in root coordinates.
                val screenHeight = coords.findRootCoordinates().size.height.toFloat()
                // Visible height is the card's span clipped to the root. Top -50, bottom 150, root
                // 800: 150 - 0 = 150 px, which meets half of 200, so onVisible runs. Because this
                // runs on every layout pass, onVisible can be called more than once.
                val visiblePx = (min(bounds.bottom, screenHeight) - max(bounds.top, 0f))
                    .coerceAtLeast(0f)
                val half = bounds.height * 0.5f
                // Without the height check, a zero-height card would pass, since 0 >= 0.
                if (bounds.height > 0f && visiblePx >= half) onVisible()
            }
            .testTag(if (isYearly) "membership_plan_yearly" else "membership_plan_monthly")
            .semantics(mergeDescendants = false) {
                // Exposes each card as a radio option whose selected state follows the selected
                // parameter, so accessibility services can read the choice.
                this.selected = selected
                role = Role.RadioButton
            }
            .clip(shape)
            .background(if (selected) Color.White else Color(0x0D121212))
            .then(
                if (selected) {
                    Modifier.border(1.5.dp, borderBrush, shape)
                } else Modifier,
            )
            .noRippleClickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(durationLabel),
                    color = Color(0xFF121212),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The badge shows only on yearly plans with the flag set; a null label falls back
                // to the default resource string.
                if (isYearly && benefits.annualDiscountBadgeVisible) {
                    val discountLabel = benefits.annualDiscountBadgeLabel
                        ?: stringResource(ResourceIds.membership_discount_badge_label)
                    Text(
                        discountLabel,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFF1D1D1D))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 15.sp,
                    )
                }
            }
            Text(
                stringResource(
                    ResourceIds.membership_period_monthly_fmt,
                    currencySymbol(plan.currency),
                    formatMonthlyPrice(plan, benefits),
                ),
                color = Color(0xFF333333),
                fontSize = 13.sp,
            )
        }
        Text(
            text = stylePriceText(priceText),
            color = Color(0xFF121212),
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Amount is in hundredths, and trailing zeros of the fraction are dropped: 1999 gives "$19.99",
 * 1950 gives "$19.5", 1905 gives "$19.05", and 2000 gives "$20".
 */
private fun formatPrice(amount: Long, currency: String): String {
    val major = amount / 100
    val cents = (amount % 100).toInt()
    val symbol = currencySymbol(currency)
    return "$symbol${if (cents == 0) "$major" else "$major.${cents.toString().padStart(2, '0').trimEnd('0')}"}"
}

/** Shrinks the leading non-digit part (the currency prefix) of a display price. */
fun stylePriceText(displayPrice: String): AnnotatedString = buildAnnotatedString {
    append(displayPrice)
    // A price such as "$19.99" has numStart 1, so only "$" becomes 12 sp. A price that starts with
    // a digit (0) or has no digit (-1) is left unstyled.
    val numStart = displayPrice.indexOfFirst { it.isDigit() }
    if (numStart > 0) addStyle(SpanStyle(fontSize = 12.sp), 0, numStart)
}

/**
 * Case and surrounding spaces are ignored when matching. Unknown codes come back trimmed with
 * their original case plus a space: " eur" gives "eur ".
 */
fun currencySymbol(currency: String): String =
    when (currency.trim().uppercase(Locale.ROOT)) {
        "USD" -> "$"
        "CNY", "RMB" -> "¥"
        else -> "${currency.trim()} "
    }

private fun formatMonthlyPrice(plan: BillingPlan, benefits: MembershipTierBenefits): String {
    val months = if (plan.isYearly()) 12 else 1
    // Credits only decide whether the dash appears; the shown figure comes from the plan amount
    // alone. The value is widened to Long before it is multiplied by 12.
    val credits = benefits.monthlyCredits.toLong() * months
    // Zero or negative credits show a dash.
    if (credits <= 0L) return "—"
    // Amount is in hundredths, so 9900 on a yearly plan gives 99.00 / 12 = 8.25.
    val perCredit = plan.amount.toDouble() / 100.0 / months
    // Locale.US keeps "." as the decimal separator on any device. Rounding is to two places, so
    // 1999 on a yearly plan gives 1.6658 and shows "1.67".
    return String.format(Locale.US, "%.2f", perCredit)
}
