/*
 * Renders the membership hub as a horizontal pager with one page per MembershipTier entry, plus a
 * header drawn over the pager that highlights the active tier and lets the user switch tiers. Each
 * page shows one of two views. A member on that page's tier sees the current-membership view with
 * identity, quick actions and benefits. Every other case gets an offer view, which hands plan
 * choice and purchase to MembershipPurchasePanel. The top-level composable owns the shared state
 * and passes it down as values and callbacks: the agreement toggle, the cancellation-dialog flag,
 * a once-only offer-view log flag and the measured header height. The helpers at the end build
 * styled benefit text, parse hex colours with fallbacks and format the expiry timestamp.
 */
package app.profile.ui

import app.analytics2.PaymentEvents
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dialog.scrollContainer as automationContainer
import dialog.keyedInteraction as automationPage
import dialog.scrollToKey as automationScroll
import app.design.AppIcon
import app.design.BrandColors2
import app.design.IconType
import app.design.AppShapes
import app.design.noRippleClickable as appClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.download.SubscriptionHubViewModel
import app.download.describePlanSource
import app.billing2.BenefitTextLine
import app.billing2.ChannelAllowlist
import app.billing2.MembershipBenefitTextSegment
import app.billing2.MembershipBenefitsConfig
import app.billing2.MembershipTierBenefits
import app.billing2.SubscriptionStatusClassifier
import app.resources.DrawableIds
import app.resources.ResourceIds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Shared style for single-line labels. It drops font padding and trims line height on both sides
 * so the glyphs sit vertically centred in their box. The management button, tier badge and tier
 * selector all use it.
 */
private val CenteredTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both
    )
)

/**
 * Reads membership state from billing on every recomposition and derives the starting page, the
 * current tier and the upgrade and renewal flags. It then lays the pager and header in one Box so
 * the header overlays the pages.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun AppSubscriptionsScreen(
    billing: SubscriptionHubViewModel,
    displayName: String?,
    userEmail: String?,
    avatarRes: Int,
    onCreditsManagement: () -> Unit,
    onCreditsPurchase: () -> Unit,
    onManageSubscription: () -> Unit,
    onCancelSubscription: (() -> Unit)? = null,
    onContact: () -> Unit,
    onAgreementOpen: (String, String?) -> Unit,
    toast: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the default configs are read once per composition, not on every recomposition.
    val benefitsConfig = remember { MembershipBenefitsConfig.DEFAULT }
    val allowlist = remember { ChannelAllowlist.DEFAULT }
    // Upper-casing with Locale.ROOT keeps the comparison independent of the device locale. For
    // example, " pro " becomes "PRO" and matches the Professional tier key.
    val tierCode = billing.displayName.trim().uppercase(Locale.ROOT)
    val isMember = billing.canSubscribe
    // Empty for non-members. It is passed to offer pages as planName, where the value "STANDARD"
    // changes which plan is preselected.
    val brand = tierCode.takeIf { isMember }.orEmpty()
    val expiryOwner = LocalLifecycleOwner.current
    // Agreement flag shared by both offer pages. Their onBack toggles it, and it reaches
    // MembershipPurchasePanel as agreed.
    val contentState = remember { mutableStateOf(false) }
    val isMembershipPanelOpen = remember { mutableStateOf(false) }
    // Guards the purchase-view analytics event so it is sent at most once while this screen stays
    // composed.
    val offerViewLogged = remember { mutableStateOf(false) }
    // Only a member whose tier code is exactly "PRO" starts on the Professional page. Non-members
    // and every other code start on Standard.
    val selectedTier = if (isMember && tierCode == "PRO") MembershipTier.Professional else MembershipTier.Standard
    val pagerState = rememberPagerState(initialPage = selectedTier.ordinal, pageCount = { MembershipTier.entries.size })
    val coroutineScope = rememberCoroutineScope()
    // Used by header and upgrade-button taps, so those moves animate. Membership changes instead
    // snap via the LaunchedEffect below.
    val onSelectTier: (MembershipTier) -> Unit = { tier -> scrollToTier(coroutineScope, pagerState, tier) }
    // Follows the pager's current page. It decides the header highlight, which offer page shows
    // its purchase panel, and whose benefits the cancellation dialog lists.
    val activeTier = MembershipTier.entries[pagerState.currentPage]
    // Stays 0 until the header reports its first measured size through onSizeChanged.
    val headerHeight = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Before the header is measured, the top spacer falls back to the status-bar inset plus 44.dp,
    // the header row's minimum height. Once measured, the exact header height replaces it: 240 px
    // at density 3 gives 80.dp.
    var contentSpacerHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 44.dp
    if (headerHeight.intValue > 0) {
        contentSpacerHeight = with(density) { headerHeight.intValue.toDp() }
    }
    val isCanceling = SubscriptionStatusClassifier.isCancelingStatus(billing.planCode)
    // True only for members who are not canceling and whose plan name passes the allowlist. It
    // reaches the current page as isUpgradeEligible.
    val subscriptionLocked = isMember && !isCanceling && allowlist.isAllowed(billing.planName)
    // Keyed on membership and tier code. When billing reports a new tier, the pager jumps without
    // animation to the matching page, and the guard skips the scroll if it is already there.
    LaunchedEffect(isMember, tierCode) {
        if (pagerState.currentPage != selectedTier.ordinal) pagerState.scrollToPage(selectedTier.ordinal)
    }
    // Refreshes the membership state when the screen comes back after having been paused.
    DisposableEffect(expiryOwner, billing) {
        // Local to this effect, so it resets whenever the owner or billing changes. The very first
        // ON_RESUME after attaching finds it false and does not call pauseController.
        var paused = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> paused = true
                Lifecycle.Event.ON_RESUME -> if (paused) {
                    paused = false
                    billing.pauseController()
                }
                else -> Unit
            }
        }
        expiryOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a replaced owner or billing object from keeping a
        // stale observer attached.
        onDispose { expiryOwner.lifecycle.removeObserver(observer) }
    }
    // testTagsAsResourceId exposes every testTag below as a view resource id, so UI automation can
    // find the tags.
    Box(modifier = modifier.fillMaxSize().background(Color(0xFF121212)).semantics { testTagsAsResourceId = true }) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().testTag("membership_pager")
                // Lets automated tests move the pager to a tier page by its key.
                .automationScroll { key, offset, axis, complete ->
                    val index = MembershipTier.entries.indexOfFirst { it.key == key }
                    // Accepts only a known tier key, the horizontal axis "x" and an offset within
                    // ±0.02 of page alignment. An offset of 0.01 scrolls, while 0.05 or an unknown
                    // key (index -1) reports the failure message. complete(null) is called only
                    // after the scroll finishes.
                    if (index >= 0 && axis == "x" && !(abs(offset) > 0.02f)) {
                        coroutineScope.launch {
                            pagerState.scrollToPage(index)
                            complete(null)
                        }
                    } else {
                        complete("Membership page unavailable")
                    }
                },
            beyondViewportPageCount = 1,
            key = { index -> MembershipTier.entries[index].key },
            pageContent = { pageIndex ->
                val tier = MembershipTier.entries[pageIndex]
                val isCurrentTier = isMember && tierCode == tier.key
                Box(modifier = Modifier.fillMaxSize().testTag("membership_page").automationPage(tier.key).automationContainer()) {
                    // isCurrentTier needs membership and a tier code equal to this page's key. A
                    // STANDARD member therefore sees the current view on the Standard page and an
                    // offer on the Professional page.
                    if (isCurrentTier) {
                        CurrentMembershipContent(
                            tier = tier,
                            config = benefitsConfig,
                            billing = billing,
                            displayName = displayName,
                            userEmail = userEmail,
                            avatarRes = avatarRes,
                            onSelectTier = onSelectTier,
                            onCreditsManagement = onCreditsManagement,
                            onCreditsPurchase = onCreditsPurchase,
                            onManageSubscription = onManageSubscription,
                            onManageMembership = {
                                if (onCancelSubscription == null) {
                                    onManageSubscription()
                                } else {
                                    isMembershipPanelOpen.value = true
                                }
                            },
                            onContact = {
                                PaymentEvents.logPurchaseAction("customer_service", "membership_contact", true, "subscription_hub")
                                onContact()
                            },
                            isUpgradeEligible = subscriptionLocked,
                            showRenewalHint = isCanceling,
                            spacerHeight = contentSpacerHeight
                        )
                    } else {
                        // selected is true only for the page the pager currently shows, so only
                        // that page's purchase panel is made visible.
                        MembershipOfferContent(
                            tier = tier,
                            selected = activeTier == tier,
                            config = benefitsConfig,
                            billing = billing,
                            planName = brand,
                            showPurchaseFlag = contentState.value,
                            onBack = { contentState.value = !contentState.value },
                            onContinue = { url, text ->
                                PaymentEvents.logPurchaseAction("agreement", agreementTermsKey(url = url, text = text), url.isNotBlank(), "subscription_hub")
                                onAgreementOpen(url, text)
                            },
                            onToast = toast,
                            onPlanTap = {
                                if (!offerViewLogged.value) {
                                    offerViewLogged.value = true
                                    PaymentEvents.logPurchaseView("membership_hub", "subscription_hub", billing.describePlanSource(), "subscription_hub")
                                }
                            },
                            spacerHeight = contentSpacerHeight
                        )
                    }
                }
            }
        )
        // Declared after the pager inside the same Box, so it draws on top of the pages. Its
        // measured height becomes the pages' top spacer.
        MembershipHeader(
            tier = activeTier,
            onSelectTier = onSelectTier,
            onBack = {
                PaymentEvents.logPurchaseAction("close", "membership", true, "subscription_hub")
                billing.clearSelection()
            },
            onManage = onManageSubscription,
            modifier = Modifier.onSizeChanged { headerHeight.intValue = it.height }
        )
        // The dialog needs both the open flag and a non-null handler. Keep and cancel both close
        // it, and cancel closes it before invoking the handler.
        if (isMembershipPanelOpen.value && onCancelSubscription != null) SubscriptionCancellationRetentionDialog(
            benefits = benefitsConfig.forTier(activeTier.key),
            isBusy = false,
            onKeep = { isMembershipPanelOpen.value = false },
            onCancelSubscription = { isMembershipPanelOpen.value = false; onCancelSubscription() }
        )
    }
}

/**
 * Launched in the composition's coroutine scope, so an animation still running is cancelled if the
 * screen leaves composition.
 */
private fun scrollToTier(scope: CoroutineScope, state: PagerState, tier: MembershipTier) {
    scope.launch { state.animateScrollToPage(tier.ordinal) }
}

/**
 * Picks the analytics key for an opened agreement by joining text and url with a space,
 * lower-cased. Text "Credit Terms" with an empty url gives "credit terms ", which contains
 * "credit" and yields "credits_policy". A null text is rendered as "null" and contains no marker
 * by itself.
 */
private fun agreementTermsKey(url: String, text: String?): String {
    val combined = "$text $url".lowercase(Locale.ROOT)
    if (!combined.contains("credit") && !combined.contains("point") && !combined.contains("\u79ef\u5206")) {
        return "paid_service_terms"
    }
    return "credits_policy"
}

/**
 * Current-membership page: a tier-tinted backdrop behind a scrolling column of identity card,
 * quick actions and benefits. A Standard member with an eligible plan also gets an upgrade button.
 */
@Composable
private fun CurrentMembershipContent(
    tier: MembershipTier,
    config: MembershipBenefitsConfig,
    billing: SubscriptionHubViewModel,
    displayName: String?,
    userEmail: String?,
    avatarRes: Int,
    onSelectTier: (MembershipTier) -> Unit,
    onCreditsManagement: () -> Unit,
    onCreditsPurchase: () -> Unit,
    onManageSubscription: () -> Unit,
    onManageMembership: () -> Unit,
    onContact: () -> Unit,
    isUpgradeEligible: Boolean,
    showRenewalHint: Boolean,
    spacerHeight: Dp
) {
    val isProfessional = tier == MembershipTier.Professional
    // The upgrade button never appears on the Professional page, even when isUpgradeEligible is
    // true.
    val isSelectedOfferTier = !isProfessional && isUpgradeEligible
    val accent = if (isProfessional) Color(0xFFFFA366) else Color(0xFF85D3FF)
    val brandBadge = if (isProfessional) DrawableIds.membership_current_professional_bg else DrawableIds.membership_current_standard_bg
    // While canceling, the title shows the days left between billing.quantity and now. formatDate
    // treats that same value as epoch milliseconds.
    val expiryText = if (showRenewalHint) {
        stringResource(
            ResourceIds.membership_status_days_remaining,
            SubscriptionStatusClassifier.remainingDays(billing.quantity, System.currentTimeMillis())
        )
    } else {
        stringResource(ResourceIds.membership_status_active)
    }
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF121212))) {
        // Used as trailing space only when there is no upgrade button, because the button's
        // wrapper pads for the navigation bar itself.
        val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        MembershipBackdrop(brandBadge, if (isProfessional) 1.0504202f else 0.97911227f)
        Column(modifier = Modifier.fillMaxSize()) {
            // The screen-level spacer keeps the page content below the overlaid header.
            Spacer(modifier = Modifier.height(spacerHeight))
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            ) {
                Spacer(Modifier.height(51.dp))
                MembershipIdentityCard(tier, displayName, userEmail, avatarRes, billing, onCreditsManagement, onManageMembership, isUpgradeEligible)
                Spacer(Modifier.height(16.dp))
                // The three actions keep this order, and each carries its own test tag and
                // callback.
                MembershipQuickActions(
                    listOf(
                        MembershipAction(DrawableIds.ic_membership_recharge, ResourceIds.membership_credits_recharge, "membership_credits_recharge", onCreditsPurchase),
                        MembershipAction(DrawableIds.ic_membership_contact, ResourceIds.membership_contact, "membership_contact", onContact),
                        MembershipAction(DrawableIds.ic_membership_manage, ResourceIds.membership_manage_subscription, "membership_manage_subscription", onManageSubscription),
                    ),
                    iconTint = accent,
                    iconBackground = if (isProfessional) BrandColors2.primary.copy(alpha = 0.12156863f) else Color(0x1F0B91FF)
                )
                Spacer(Modifier.height(24.dp))
                // Benefits come from config for this tier's key. The title colour and bottom
                // spacing differ between tiers.
                MembershipBenefitsSection(title = expiryText, benefits = config.forTier(tier.key), titleColor = accent, outerBottomPadding = if (isProfessional) 46.dp else 30.dp)
                if (isSelectedOfferTier) {
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .windowInsetsPadding(WindowInsets.navigationBars)
                            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
                    ) {
                        Box(
                            modifier = Modifier.fillMaxWidth()
                                .defaultMinSize(minHeight = 50.dp)
                                .testTag("membership_upgrade_to_professional")
                                .clip(AppShapes.defaultShape)
                                .background(
                                    Brush.linearGradient(
                                        0f to Color(0xFF009AF1),
                                        0.61868f to Color(0xFF5AC4FF),
                                        0.83962f to Color(0xFFBAE6FF),
                                        1f to Color(0xFFFFCC71),
                                        start = Offset(0f, Float.POSITIVE_INFINITY),
                                        end = Offset(Float.POSITIVE_INFINITY, 0f)
                                    )
                                )
                                .appClickable(onClick = { onSelectTier(MembershipTier.Professional) }),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(ResourceIds.membership_upgrade_to_professional, config.limitGap),
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                letterSpacing = 0.32.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                } else {
                    Spacer(Modifier.height(bottomInset))
                }
            }
        }
    }
}

@Composable
private fun MembershipBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A fixed 44.dp square gives a larger touch area than the 26.dp icon, which is aligned to its
    // start edge.
    Box(
        modifier = modifier.size(44.dp).testTag("membership_back").appClickable(onClick = onClick),
        contentAlignment = Alignment.CenterStart
    ) {
        AppIcon(IconType.Back, 26.dp, tint = Color.White)
    }
}

@Composable
private fun MembershipHeader(
    tier: MembershipTier,
    onSelectTier: (MembershipTier) -> Unit,
    onBack: () -> Unit,
    onManage: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With large font scales the tier selector moves below the top row.
    val largeFontScale = LocalDensity.current.fontScale >= 1.5f
    // Status-bar padding is applied inside the header, so the height reported to the screen
    // already includes the inset.
    Column(
        modifier = modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 16.dp)
    ) {
        // At font scale 1.5 or more, the tier selector gets its own centred row under back and
        // manage. At 1.3, all three share one row.
        if (largeFontScale) {
            Row(
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                MembershipBackButton(onBack)
                MembershipManagementButton(onManage)
            }
            MembershipTierSelector(tier, onSelectTier, Modifier.align(Alignment.CenterHorizontally).padding(bottom = 4.dp))
        } else {
            // In the single-row layout the selector is centred by the Box, while back and manage
            // are pinned to the start and end edges.
            Box(
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                contentAlignment = Alignment.Center
            ) {
                MembershipBackButton(onBack, Modifier.align(Alignment.CenterStart))
                MembershipTierSelector(tier, onSelectTier)
                MembershipManagementButton(onManage, Modifier.align(Alignment.CenterEnd))
            }
        }
    }
}

/**
 * Resolves the status line shown on the identity card, then delegates drawing to
 * MembershipIdentityCardContent.
 */
@Composable
private fun MembershipIdentityCard(
    tier: MembershipTier,
    displayName: String?,
    userEmail: String?,
    avatarRes: Int,
    billing: SubscriptionHubViewModel,
    onCreditsManagement: () -> Unit,
    onManageMembership: () -> Unit,
    isUpgradeEligible: Boolean
) {
    // The current plan is the membership item whose planCode equals billing.brand. It is null when
    // none matches.
    val selectedPlan = billing.membershipItems.firstOrNull { it.planCode == billing.brand }
    val expiresAtText = formatDate(billing.quantity)
    // A monthly or yearly duration produces renewal wording with the expiry date. A null duration
    // falls back to expiry-only wording.
    val duration = resolveDurationType(selectedPlan, billing.currency)
    val statusText = when (duration) {
        PlanDuration.MONTHLY -> stringResource(ResourceIds.membership_renewal_format, stringResource(ResourceIds.membership_duration_monthly), expiresAtText)
        PlanDuration.YEARLY -> stringResource(ResourceIds.membership_renewal_format, stringResource(ResourceIds.membership_duration_yearly), expiresAtText)
        null -> stringResource(ResourceIds.membership_expiry_format, expiresAtText)
    }
    MembershipIdentityCardContent(
        tier,
        displayName,
        userEmail,
        avatarRes,
        billing.displayCredits ?: 0L,
        statusText,
        onCreditsManagement,
        onManageMembership,
        isUpgradeEligible
    )
}

@Composable
private fun MembershipManagementButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The text itself is the tap target. There is no larger surrounding box.
    Text(
        text = stringResource(ResourceIds.membership_manage_subscription),
        modifier = modifier.testTag("membership_subscription_management").appClickable(onClick = onClick),
        color = Color.White,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        style = CenteredTextStyle
    )
}

/**
 * Offer page for a tier the user is not on. A scrolling hero fills the space above, and the
 * purchase panel sits pinned below it.
 */
@Composable
private fun MembershipOfferContent(
    tier: MembershipTier,
    selected: Boolean,
    config: MembershipBenefitsConfig,
    billing: SubscriptionHubViewModel,
    planName: String,
    showPurchaseFlag: Boolean,
    onBack: () -> Unit,
    onContinue: (String, String?) -> Unit,
    onToast: (String) -> Unit,
    onPlanTap: () -> Unit,
    spacerHeight: Dp
) {
    val benefits = config.forTier(tier.key)
    // Only paid plans of this tier are offered: a matching tierCode, not free, and amount above 0.
    val planItems = billing.membershipItems.filter { it.tierCode == tier.key && !it.isFree && it.amount > 0L }
    val currentPlan = billing.membershipItems.firstOrNull { it.planCode == billing.brand }
    val currentPlanCode = billing.brand
    // Remembered against tier, planName, the plan list and the current plan code. A change to any
    // of them discards the user's pick and reseeds it from findCurrentPlan. The last argument is
    // true only when a STANDARD member views the Professional page.
    val selectedCode = remember(tier, planName, planItems, currentPlanCode) {
        val initialPlan = findCurrentPlan(planItems, currentPlan, billing.brand, planName == "STANDARD" && tier == MembershipTier.Professional)
        mutableStateOf(initialPlan?.planCode)
    }
    // Null when the selected code is not among this tier's paid plans.
    val selectedItem = planItems.firstOrNull { it.planCode == selectedCode.value }
    val backgroundRes = if (tier == MembershipTier.Standard) DrawableIds.membership_offer_standard_bg else DrawableIds.membership_offer_professional_bg
    // tierBackground paints the tier gradient under the backdrop image.
    Column(modifier = tierBackground(Modifier.fillMaxSize(), tier)) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            MembershipBackdrop(backgroundRes, 1.0504202f, Modifier.align(Alignment.TopCenter))
            Column(modifier = Modifier.fillMaxSize()) {
                Spacer(modifier = Modifier.height(spacerHeight))
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth().testTag("membership_content").verticalScroll(rememberScrollState())
                ) {
                    Box(modifier = Modifier.fillMaxWidth().testTag("membership_offer").automationContainer()) {
                        MembershipOfferHero(tier = tier, benefits = benefits)
                    }
                }
            }
        }
        // Placed after the weighted Box, outside the scroll column, so the panel stays at the
        // bottom while the hero scrolls.
        MembershipPurchasePanel(
            tier = tier,
            isVisible = selected,
            benefits = benefits,
            plans = planItems,
            currentPlan = selectedItem,
            selectedPlanCode = selectedCode.value,
            onPlanSelected = { selectedCode.value = it },
            agreed = showPurchaseFlag,
            onAgreementChanged = onBack,
            onAgreementOpen = onContinue,
            billing = billing,
            currentTier = planName,
            toast = onToast,
            onPaywallVisible = onPlanTap
        )
    }
}

@Composable
private fun MembershipOfferHero(tier: MembershipTier, benefits: MembershipTierBenefits) {
    // The accent colour comes from the config's hex value. An unparsable value falls back to a
    // per-tier colour.
    val songsLabel = stringResource(ResourceIds.membership_estimated_songs_format, benefits.estimatedSongs)
    val emphasis = parseHexColorOr(
        benefits.estimatedSongsAccentHex,
        if (tier == MembershipTier.Standard) Color(0xFFFF6849) else Color(0xFF121212)
    )
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 30.dp, top = 38.dp, end = 30.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = benefits.monthlyCredits.toString(),
                color = Color.White,
                fontSize = if (tier == MembershipTier.Standard) 50.sp else 48.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(ResourceIds.membership_credits_unit),
                modifier = Modifier.padding(start = 6.dp, bottom = 7.dp),
                color = Color.White,
                fontSize = 16.sp
            )
        }
        // Emphasises the first occurrence of the song count inside the label. With "About 120
        // songs", characters 6 to 9 are styled.
        Text(text = highlightedText(songsLabel, benefits.estimatedSongs.toString(), emphasis), color = Color.White, fontSize = 16.sp)
        Spacer(modifier = Modifier.height(14.dp))
        // Each offer benefit becomes one check-marked line built from its coloured segments.
        benefits.offerBenefits.forEach { benefit -> OfferBenefitLine(text = buildBenefitLine(benefit.line, benefits)) }
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * The free badge keeps its icon's own colours, while the paid badge tints the icon with color. The
 * label always uses color.
 */
@Composable
fun MembershipTierBadge(isFree: Boolean, color: Color) {
    Row(
        modifier = Modifier.defaultMinSize(minHeight = 20.dp)
            .testTag("membership_tier_badge")
            .clip(AppShapes.defaultShape)
            .background(Color(0x99FFFFFF))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(if (isFree) DrawableIds.ic_tier_badge_free else DrawableIds.ic_tier_badge_paid),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            colorFilter = if (isFree) null else ColorFilter.tint(color)
        )
        Spacer(modifier = Modifier.width(2.dp))
        Text(
            text = stringResource(if (isFree) ResourceIds.membership_tier_badge_free else ResourceIds.membership_tier_badge_paid),
            modifier = Modifier.testTag("membership_tier_badge_label"),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
            style = CenteredTextStyle
        )
    }
}

@Composable
private fun MembershipTierSelector(tier: MembershipTier, onSelect: (MembershipTier) -> Unit, modifier: Modifier = Modifier) {
    // One tab per tier entry. Tab role and selected semantics let accessibility services announce
    // the current tier, and taps go through onSelect.
    Row(
        modifier = modifier.clip(AppShapes.defaultShape).background(Color.White.copy(alpha = 0.14f)).padding(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MembershipTier.entries.forEach { option ->
            val selected = option == tier
            Text(
                text = stringResource(if (option == MembershipTier.Standard) ResourceIds.membership_tier_standard else ResourceIds.membership_tier_professional),
                modifier = Modifier.testTag(if (option == MembershipTier.Standard) "membership_tier_standard" else "membership_tier_professional")
                    .semantics { this.selected = selected; role = Role.Tab }
                    .clip(AppShapes.defaultShape)
                    .background(if (selected) Color.White.copy(alpha = 0.2f) else Color.Transparent)
                    .appClickable(onClick = { onSelect(option) })
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (selected) Color.White else Color.White.copy(alpha = 0.55f),
                fontSize = 15.sp,
                lineHeight = 20.sp,
                style = CenteredTextStyle
            )
        }
    }
}

/**
 * Stacked backgrounds draw in order, so each gradient is painted over the layer before it.
 */
private fun tierBackground(modifier: Modifier, tier: MembershipTier): Modifier {
    return when (tier) {
        MembershipTier.Standard -> modifier
            .background(Color(0xFF27A1FF))
            .background(Brush.verticalGradient(0.2515f to Color(0xFF0373F5), 0.5434f to Color(0x330373F5)))
        MembershipTier.Professional -> modifier
            .background(Brush.verticalGradient(0.322f to Color(0xFFFFAE2C), 0.6589f to BrandColors2.primary))
            .background(Brush.verticalGradient(0.3227f to Color(0xFFFF5532), 0.681f to Color(0x33FF6849)))
    }
}

@Composable
private fun OfferBenefitLine(text: AnnotatedString) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(
            painter = painterResource(DrawableIds.ic_benefit_check),
            contentDescription = null,
            modifier = Modifier.size(17.dp)
        )
        Text(
            text = text,
            color = Color.White,
            fontSize = 16.sp
        )
    }
}

@Composable
private fun buildBenefitLine(line: BenefitTextLine, benefits: MembershipTierBenefits): AnnotatedString {
    // Each segment is appended and then styled over exactly its own range, from the length before
    // the append to the length after. An invalid hex value gives white text.
    return buildAnnotatedString {
        line.segments.forEach { segment ->
            val start = length
            append(segment.localizedText(benefits))
            addStyle(SpanStyle(color = parseHexColorOrWhite(segment.colorHex)), start, length)
        }
    }
}

@Composable
private fun MembershipBenefitTextSegment.localizedText(benefits: MembershipTierBenefits): String {
    val concurrency = benefits.maxConcurrentTasks.toString()
    val concurrencyText = stringResource(ResourceIds.membership_concurrency_format, benefits.maxConcurrentTasks)
    return when (localizationKey) {
        "offer.daily" -> stringResource(ResourceIds.membership_offer_daily)
        "offer.priority.standard" -> benefits.priorityLabel ?: stringResource(ResourceIds.membership_offer_priority_standard)
        "offer.commercial" -> stringResource(ResourceIds.membership_offer_commercial)
        "offer.priority.professional" -> benefits.priorityLabel ?: stringResource(ResourceIds.membership_offer_priority_professional)
        "offer.early_access" -> stringResource(ResourceIds.membership_offer_early_access)
        "offer.concurrency.value" -> concurrency
        "offer.mp3" -> stringResource(ResourceIds.membership_offer_mp3)
        "offer.wav" -> stringResource(ResourceIds.membership_offer_wav)
        "offer.concurrency.prefix" -> concurrencyText.substringBefore(concurrency)
        "offer.concurrency.suffix" -> concurrencyText.substringAfter(concurrency)
        else -> text
    }
}

/**
 * Color.parseColor throws on unrecognised input. runCatching turns any failure into white.
 */
private fun parseHexColorOrWhite(value: String): Color =
    runCatching { Color(AndroidColor.parseColor(value)) }.getOrDefault(Color.White)

/**
 * Same parsing as above, but the caller chooses the fallback colour.
 */
private fun parseHexColorOr(value: String, fallback: Color): Color =
    runCatching { Color(AndroidColor.parseColor(value)) }.getOrDefault(fallback)

private fun highlightedText(prefix: String, highlighted: String, accent: Color): AnnotatedString {
    return buildAnnotatedString {
        append(prefix)
        // When highlighted does not occur in prefix, the text stays unstyled.
        val start = prefix.indexOf(highlighted)
        if (start >= 0) {
            addStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold), start, start + highlighted.length)
        }
    }
}

/**
 * Non-positive timestamps show an em dash. Other values are formatted in the default locale and
 * time zone, with month and day not zero-padded.
 */
private fun formatDate(value: Long): String = if (value <= 0L) "—" else SimpleDateFormat("yyyy.M.d", Locale.getDefault()).format(Date(value))
