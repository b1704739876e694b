/*
 * Renders the purchase panel for one membership tier: a list of plan cards with non-yearly plans
 * before yearly ones, a primary action button, and an agreement consent row. The caller owns plan
 * selection and agreement state and gets changes back through callbacks. Loading, error,
 * availability and in-flight purchase state are read from SubscriptionHubViewModel. The button's
 * label and enabled state come from SubscriptionStatusClassifier.canChangePlan and the view
 * model's isActive flag. A tap either shows the agreement toast or starts a purchase of
 * currentPlan.
 */
package app.profile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.resources.DrawableIds
import app.resources.ResourceIds

import app.analytics2.PaymentEvents
import app.billing2.BillingPlan
import app.billing2.MembershipTierBenefits
import app.billing2.PlanType
import app.billing2.PurchaseAvailability
import app.billing2.SubscriptionStatusClassifier
import app.design.BrandColors2
import app.design.AppShapes
import app.design.noRippleClickable
import app.download.SubscriptionHubViewModel
import app.download.reportPlanSelected

/**
 * selectedPlanCode only decides which card is drawn as selected, while currentPlan is the plan the
 * button buys and checks against the change rules. The two come in separately, so the caller has
 * to keep them consistent.
 */
@Composable
internal fun MembershipPurchasePanel(
    tier: MembershipTier,
    isVisible: Boolean,
    benefits: MembershipTierBenefits,
    plans: List<BillingPlan>,
    currentPlan: BillingPlan?,
    selectedPlanCode: String?,
    onPlanSelected: (String) -> Unit,
    agreed: Boolean,
    onAgreementChanged: () -> Unit,
    onAgreementOpen: (String, String) -> Unit,
    billing: SubscriptionHubViewModel,
    currentTier: String,
    toast: (String) -> Unit,
    onPaywallVisible: () -> Unit
) {
    // Resolved here during composition because stringResource is composable and cannot be called
    // inside the click lambda below.
    val agreementRequiredMessage = stringResource(ResourceIds.membershipAgreementRequired)
    // Plain mutable set, not Compose state, so adding to it never recomposes. Keying remember on
    // tier gives each tier a fresh set, so exposure reporting starts over when the tier changes.
    val exposedPlanCodes = remember(tier) { mutableSetOf<String>() }

    // 在会员列表中找出与当前 planCode 对应的套餐，据此推算当前会员的周期类型。
    val currentMembershipPlan = billing.membershipItems.firstOrNull { it.planCode == billing.brand }
    // Null when no membership item matches or resolveDurationType returns null, and the null is
    // passed on as currentPeriodCode.
    val durationType = resolveDurationType(currentMembershipPlan, billing.currency)?.name
    // List equality is by content, so using the codes as the effect key reruns the effect only
    // when the codes or their order change, not on every new list instance.
    val plansFingerprint = plans.map { it.planCode }
    // Fires again whenever visibility or the plan codes change, so hiding and reshowing the panel
    // calls onPaywallVisible once more. It never fires while the list is empty.
    LaunchedEffect(isVisible, plansFingerprint) {
        if (isVisible && plans.isNotEmpty()) {
            onPaywallVisible()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(top = 20.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            if (plans.isEmpty()) {
                val error = billing.getErrorFor(PlanType.MEMBERSHIP)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(92.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // isCategoryEmpty shows a spinner. Otherwise the view model's error text is
                    // shown, or the generic unavailable string when that error is null.
                    if (billing.isCategoryEmpty(PlanType.MEMBERSHIP)) {
                        CircularProgressIndicator(
                            color = BrandColors2.primary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            text = error ?: stringResource(ResourceIds.membershipPlansUnavailable),
                            color = Color(0xFF7D7D7D),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // Sort key is 0 for non-yearly and 1 for yearly, and sortedWith is stable. For
                // example, [yearly A, monthly B, yearly C] becomes [B, A, C].
                plans.sortedWith(
                    compareBy { plan ->
                        if (plan.isYearly()) 1 else 0
                    }
                ).forEach { item ->
                    val isCurrent = selectedPlanCode == item.planCode
                    MembershipSkuCard(
                        plan = item,
                        benefits = benefits,
                        selected = isCurrent,
                        onVisible = {
                            if (isVisible && exposedPlanCodes.add(item.planCode)) {
                                billing.reportPlanSelected(item)
                            }
                        },
                        onClick = {
                            PaymentEvents.logPurchaseAction(
                                action = "select_plan",
                                target = item.planCode,
                                success = true,
                                pageName = "subscription_hub"
                            )
                            onPlanSelected(item.planCode)
                        }
                    )
                }
            }

            // The membership result wins over pendingRequest. An UnavailableFallback replaces the
            // whole button with its message.
            when (val availability = billing.getResultFor(PlanType.MEMBERSHIP) ?: billing.pendingRequest) {
                is PurchaseAvailability.UnavailableFallback -> {
                    Text(
                        text = availability.message,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        color = Color(0xFF7D7D7D),
                        textAlign = TextAlign.Center
                    )
                }
                else -> {
                    // 用统一的会员变更规则判断当前选中的套餐能否下单。
                    val canChangePlan = currentPlan?.let { plan ->
                        SubscriptionStatusClassifier.canChangePlan(
                            currentPlanCode = currentTier,
                            currentPeriodCode = durationType,
                            targetPlanCode = tier.code,
                            targetPeriodCode = plan.recurringInterval,
                            currentStatus = billing.planCode,
                            subscriptionChannel = billing.planName,
                            currentInAppPurchaseChannel = "ALIPAY"
                        )
                    } == true
                    // With no currentPlan the button is not drawn as blocked but stays disabled,
                    // since canChangePlan is false.
                    val blocked = currentPlan != null && !canChangePlan
                    // Blocked takes priority over the upgrade and downgrade labels. For example,
                    // currentTier "PRO" with tier Standard and the change allowed shows the
                    // downgrade label, while the same pair with the change refused shows the
                    // blocked label.
                    val text = when {
                        blocked -> stringResource(ResourceIds.membershipPlanChangeBlocked)
                        currentTier == "STANDARD" && tier == MembershipTier.Professional -> stringResource(ResourceIds.membershipUpgrade)
                        currentTier == "PRO" && tier == MembershipTier.Standard -> stringResource(ResourceIds.membershipDowngrade)
                        else -> stringResource(ResourceIds.membershipSubscribe)
                    }
                    // Clicks are enabled only when the change is allowed and no purchase is
                    // active. The background is a lighter dark grey when blocked.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .testTag("membership_primary_action")
                            .clip(AppShapes.defaultShape)
                            .background(Color(if (blocked) 0xFF434343 else 0xFF121212))
                            .noRippleClickable(
                                enabled = canChangePlan && !billing.isActive
                            ) {
                                // The agreement is checked at tap time rather than by disabling
                                // the button, so an unchecked box still gives feedback through the
                                // toast.
                                if (!agreed) {
                                    toast(agreementRequiredMessage)
                                } else {
                                    // Buys currentPlan's code, not selectedPlanCode. currentPlan
                                    // is non-null whenever the click is enabled, because
                                    // canChangePlan requires it.
                                    currentPlan?.let { billing.purchasePlan(PlanType.MEMBERSHIP, it.planCode) }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The same isActive flag that disables the click swaps the label for a
                        // spinner, so a second purchase cannot start while one is running.
                        if (billing.isActive) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = text,
                                color = Color.White,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }

        // Sits outside the inner padded column, so it does not get the 20dp horizontal padding.
        // onToggle passes no value, so the caller flips agreed itself.
        PaidAgreementConsentRow(
            checked = agreed,
            onToggle = onAgreementChanged,
            onAgreementOpen = onAgreementOpen,
            color = Color(0xFF7D7D7D),
            linkColor = Color(0xFF222222),
            testTag = "membership_agreement",
            iconRes = DrawableIds.agreementChecked,
            modifier = Modifier.padding(top = 2.dp)
        )
    }
}
