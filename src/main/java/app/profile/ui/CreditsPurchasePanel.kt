/*
 * Shows a bottom sheet for buying credit packs, driven by a SubscriptionHubViewModel.
 * AppCreditsPurchasePanel owns the remembered state: selected plan code, agreement checkbox,
 * one-shot logging flags, grid scroll state and the close guard. It passes that state into
 * CreditsPurchaseContent, which draws the header, the balance row, a two-column grid of
 * CreditsPlanCard items, the confirm button and the agreement row. Confirm goes through
 * onPlanConfirmClick, which asks for agreement before calling purchasePlan. The close, balance and
 * agreement callbacks hide the sheet in a coroutine before clearing the selection or forwarding.
 * Helpers size the grid from the plan count, pull credit amounts out of plan names and format
 * minor-unit prices.
 */
package app.profile.ui

import app.design.BrandColors
import app.design.HHBottomSheet
import app.design.noRippleClickable
import app.download.SubscriptionHubViewModel
import app.download.describePlanSource
import app.download.reportPlanSelected
import app.billing2.BillingPlan
import app.billing2.PlanType
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.analytics2.PaymentEvents
import dialog.keyedInteraction
import dialog.markInteractive

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

private val backdropColor = Color(0xFF121212)

private val cardBackgroundColor = Color(0xFF1D1D1D)

private val textPrimaryColor = Color(0xFFE8E8E8)

private val textSecondaryColor = Color(0xFFACACAC)

private val agreementTextColor = Color(0xFF7D7D7D)

/**
 * Also used as the border colour of the selected plan card.
 */
private val progressColor = BrandColors.primary

/**
 * Fills the confirm button, which is drawn at 45% alpha while no plan is selected.
 */
private val gradientBrush = Brush.horizontalGradient(
    colors = listOf(Color(0xFFFFF4CC), Color(0xFFFFAE2C), BrandColors.primary),
)

/**
 * Used both as each card's fixed height and, through its value, in computeGridHeight, so the
 * computed grid height follows any change here; it is also the minimum grid height.
 */
private val planCardHeight = 71.dp

/**
 * Shared by the grid's row and column spacing and by computeGridHeight, keeping the computed
 * height in step with the real layout.
 */
private val gridSpacing = 4.dp

/**
 * Subtracted, with a further 24dp, from 90% of the screen height to cap the grid; on an 800dp
 * screen the cap is 720 - 242 - 24 = 454dp.
 */
private val reservedHeight = 242.dp

@Composable
internal fun AppCreditsPurchasePanel(
    billing: SubscriptionHubViewModel,
    onBalanceRequested: () -> Unit,
    onAgreementRequired: () -> Unit,
    onAgreementOpen: (String, String) -> Unit,
    hidden: Boolean = false,
) {
    // This return comes before any remember call, so when credits are deselected the remembered
    // state leaves composition and is created fresh on the next show.
    if (!billing.isCreditsSelected) return
    val plans = billing.creditItems
    // Keyed on the plan list, so a new list resets the selection to its first plan, or to null
    // when the list is empty.
    val selectedPlanCode = remember(plans) {
        mutableStateOf(plans.firstOrNull()?.planCode)
    }
    val agreementChecked = remember { mutableStateOf(false) }
    // Makes sure the credits view event is logged at most once while this state lives.
    val creditsLogged = remember { mutableStateOf(false) }
    // A plain set, not Compose state: adding to it never triggers recomposition, and add returns
    // false for a code already reported.
    val loggedPlanCodes = remember { linkedSetOf<String>() }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Both the close icon and the sheet dismiss call closeAction, so this flag keeps the close
    // event to a single log.
    val closeRequested = remember { mutableStateOf(false) }
    val closeAction = { closeOnce(closeRequested) }
    // The early return comes after the remember calls, so selection, agreement and logging state
    // are kept while the sheet is hidden.
    if (hidden) {
        return
    }

    // Dismissal by scrim or swipe logs the close and clears the selection directly, without
    // calling hide().
    HHBottomSheet(
        onDismiss = { dismissAfterClose(closeAction, billing) },
        skipPartiallyExpanded = false,
        containerColor = backdropColor,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        cornerRadius = 16,
        showDragHandle = false,
        testTag = "credits_purchase_backdrop_close",
    ) { sheetState ->
        CreditsPurchaseContent(
            billing = billing,
            selectedPlanCode = selectedPlanCode,
            agreementChecked = agreementChecked,
            creditsLogged = creditsLogged,
            loggedPlanCodes = loggedPlanCodes,
            gridState = gridState,
            onClose = {
                closeAction()
                scope.launch {
                    // hide() suspends, so clearSelection runs only after the hide has finished.
                    sheetState.hide()
                    billing.clearSelection()
                }
            },
            onBalanceRequested = {
                scope.launch {
                    // The same order as close, then forwards the callback; no close event is
                    // logged on this path.
                    sheetState.hide()
                    billing.clearSelection()
                    onBalanceRequested()
                }
            },
            onAgreementRequired = onAgreementRequired,
            onAgreementOpen = { url, title ->
                PaymentEvents.logPurchaseAction(
                    "agreement",
                    url.resolveAgreementType(title),
                    success = url.isNotBlank(),
                    pageName = "subscription_hub",
                )
                scope.launch {
                    // Unlike close and balance, this path hides the sheet without clearing the
                    // selection. The logged event marks success as false when the URL is blank.
                    sheetState.hide()
                    onAgreementOpen(url, title)
                }
            },
        )
    }
}

/**
 * The flag is set before logging, so any later call does nothing.
 */
private fun closeOnce(closeRequested: MutableState<Boolean>) {
    if (!closeRequested.value) {
        closeRequested.value = true
        PaymentEvents.logPurchaseAction(
            "close",
            "credits",
            success = true,
            pageName = "subscription_hub",
        )
    }
}

private fun dismissAfterClose(
    closeAction: () -> Unit,
    billing: SubscriptionHubViewModel,
) {
    closeAction()
    billing.clearSelection()
}

/**
 * Holds no state of its own; every mutable value comes from AppCreditsPurchasePanel, so it
 * survives while this content is recomposed.
 */
@Composable
private fun CreditsPurchaseContent(
    billing: SubscriptionHubViewModel,
    selectedPlanCode: MutableState<String?>,
    agreementChecked: MutableState<Boolean>,
    creditsLogged: MutableState<Boolean>,
    loggedPlanCodes: MutableSet<String>,
    gridState: LazyGridState,
    onClose: () -> Unit,
    onBalanceRequested: () -> Unit,
    onAgreementRequired: () -> Unit,
    onAgreementOpen: (String, String) -> Unit,
) {
    val plans = billing.creditItems
    val contentHeight = computeGridHeight(plans.size).dp
    val maxHeight =
        (LocalConfiguration.current.screenHeightDp.dp * 0.9f) - reservedHeight
    // Never smaller than one card. On a 300dp screen 270 - 242 - 24 = 4dp, which is raised to
    // 71dp.
    val gridHeight = (maxHeight - 24.dp).coerceAtLeast(planCardHeight)
    // With 5 plans, contentHeight is 3 rows = 71*3 + 4*2 = 221dp. An 800dp screen caps at 454dp,
    // so the page is 221dp. A 500dp screen caps at 184dp, so the page is 184dp and scrolling is
    // enabled.
    val pageHeight = minOf(contentHeight, gridHeight)
    // Null when no code is selected or the selected code is no longer in the list, which disables
    // the confirm button.
    val selectedPlan = plans.firstOrNull { it.planCode == selectedPlanCode.value }
    val planCodes = plans.map { it.planCode }

    // Restarts whenever the plan codes change, but creditsLogged limits the log to the first time
    // a non-empty list appears.
    LaunchedEffect(planCodes) {
        if (plans.isNotEmpty() && !creditsLogged.value) {
            creditsLogged.value = true
            PaymentEvents.logPurchaseView(
                "credits_hub",
                "subscription_hub",
                billing.describePlanSource(),
                "subscription_hub",
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { testTagsAsResourceId = true }
            .testTag("credits_purchase_panel")
            .padding(top = 16.dp)
            .navigationBarsPadding()
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(
                    if (billing.refreshing) {
                        // The title switches to its refreshing text while billing.refreshing is
                        // true.
                        ResourceIds.credits_title_refreshing
                    } else {
                        ResourceIds.credits_title
                    }
                ),
                color = textPrimaryColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
            Image(
                painter = painterResource(DrawableIds.ic_close),
                contentDescription = stringResource(ResourceIds.cd_close),
                modifier = Modifier
                    .size(24.dp)
                    .noRippleClickable(onClick = onClose)
                    .testTag("credits_purchase_close"),
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .noRippleClickable(onClick = onBalanceRequested)
                .testTag("credits_purchase_balance"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(ResourceIds.credits_balance_label),
                color = textSecondaryColor,
                fontSize = 14.sp,
                lineHeight = 16.sp,
            )
            // A null balance shows a dash instead of a number.
            Text(
                text = billing.displayCredits?.toString() ?: "—",
                color = textPrimaryColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
            )
            Image(
                painter = painterResource(DrawableIds.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        if (plans.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(planCardHeight),
                contentAlignment = Alignment.Center,
            ) {
                // Read before the branch but only shown in the else branch. If no error is set,
                // the fallback empty-plans string is used.
                val errorMessage = billing.getErrorFor(PlanType.CREDITS)
                // A spinner is shown while isCategoryEmpty reports true for credits; otherwise
                // text is shown.
                if (billing.isCategoryEmpty(PlanType.CREDITS)) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = progressColor,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = errorMessage ?: stringResource(ResourceIds.credits_plans_empty),
                        color = textSecondaryColor,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        } else {
            // The height is pageHeight, and scrolling is enabled only when the full content is
            // taller than that page.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(pageHeight),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(gridSpacing),
                horizontalArrangement = Arrangement.spacedBy(gridSpacing),
                userScrollEnabled = contentHeight > pageHeight,
            ) {
                // Items are keyed by planCode, so plan codes must be unique within the list for
                // the lazy grid.
                items(
                    items = plans,
                    key = BillingPlan::planCode,
                ) { plan ->
                    CreditsPlanCard(
                        plan = plan,
                        selected = plan.planCode == selectedPlanCode.value,
                        enabled = !billing.isActive,
                        onExposed = {
                            if (loggedPlanCodes.add(plan.planCode)) {
                                // onExposed can fire on every layout pass, so the set limits
                                // reportPlanSelected to once per plan code.
                                billing.reportPlanSelected(plan)
                            }
                        },
                        onClick = {
                            PaymentEvents.logPurchaseAction(
                                "select_plan",
                                plan.planCode,
                                success = true,
                                pageName = "subscription_hub",
                            )
                            selectedPlanCode.value = plan.planCode
                        },
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = stringResource(ResourceIds.credits_purchase_notice),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            color = textSecondaryColor,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Clickable only when a plan is selected and no purchase is active; while active it shows
        // a spinner in place of the label.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(49.dp)
                .clip(RoundedCornerShape(25.dp))
                .background(gradientBrush)
                .alpha(if (selectedPlan == null) 0.45f else 1f)
                .noRippleClickable(
                    enabled = selectedPlan != null && !billing.isActive,
                    onClick = {
                        onPlanConfirmClick(
                            plan = selectedPlan,
                            agreementChecked = agreementChecked,
                            onAgreementRequired = onAgreementRequired,
                            billing = billing,
                        )
                    },
                )
                .testTag("credits_purchase_confirm"),
            contentAlignment = Alignment.Center,
        ) {
            if (billing.isActive) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = stringResource(ResourceIds.credits_purchase_confirm),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Tapping flips the flag that onPlanConfirmClick checks before it buys.
        PaidAgreementConsentRow(
            checked = agreementChecked.value,
            onToggle = { agreementChecked.value = !agreementChecked.value },
            onAgreementOpen = onAgreementOpen,
            color = agreementTextColor,
            linkColor = textPrimaryColor,
            testTag = "credits_purchase_agreement",
        )
    }
}

/**
 * The agreement check comes first: without it onAgreementRequired runs even if a plan is chosen.
 * With agreement given and a null plan, nothing happens.
 */
private fun onPlanConfirmClick(
    plan: BillingPlan?,
    agreementChecked: MutableState<Boolean>,
    onAgreementRequired: () -> Unit,
    billing: SubscriptionHubViewModel,
) {
    if (!agreementChecked.value) {
        onAgreementRequired()
    } else {
        plan?.let { billing.purchasePlan(PlanType.CREDITS, it.planCode) }
    }
}

/**
 * Selection and enablement come from the caller; the card only reports exposure and taps.
 */
@Composable
internal fun CreditsPlanCard(
    plan: BillingPlan,
    selected: Boolean,
    enabled: Boolean,
    onExposed: () -> Unit,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(planCardHeight)
            .onGloballyPositioned { coordinates ->
                // Counts as exposed when at least half of the card is inside the root bounds
                val bounds = coordinates.boundsInRoot()
                // Clips the card to the root: a card from 600 to 671 in a 640-high root shows 40,
                // and 80 >= 71 counts as exposed. A card from -40 to 31 shows 31, and 62 < 71 does
                // not.
                val rootHeight = coordinates.findRootCoordinates().size.height.toFloat()
                val visibleHeight =
                    (minOf(bounds.bottom, rootHeight) - maxOf(bounds.top, 0f)).coerceAtLeast(0f)
                // The height check skips zero-height layouts, where any visible height would pass.
                if (bounds.height > 0f && visibleHeight * 2f >= bounds.height) {
                    onExposed()
                }
            }
            .clip(RoundedCornerShape(12.dp))
            .background(cardBackgroundColor)
            .then(
                if (selected) {
                    // The selected card gets a 1dp border in the same 12dp shape as its clip.
                    Modifier.border(1.dp, progressColor, RoundedCornerShape(12.dp))
                } else {
                    Modifier
                }
            )
            .noRippleClickable(enabled = enabled, onClick = onClick)
            .testTag("credits_purchase_plan")
            .keyedInteraction(planDisplayKey(plan.planCode, plan.planName))
            .markInteractive(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(DrawableIds.ic_credits),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
            Text(
                text = extractCreditAmount(plan.planName),
                color = textPrimaryColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
        }
        Spacer(modifier = Modifier.height(2.dp))
        // The store's own price string is preferred; the minor-unit amount is formatted only when
        // that string is null.
        Text(
            text = plan.storeDisplayPrice ?: formatPrice(plan.amount, plan.currency),
            color = if (selected) textPrimaryColor else textSecondaryColor,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * For "1,200 credits" the extracted "1,200" becomes 1200 and gives "credits:1200". "Pro" is not
 * numeric, and "0" fails the positive check; both fall back to planCode.
 */
internal fun planDisplayKey(
    planCode: String,
    planName: String,
): String {
    val credits = extractCreditAmount(planName).replace(",", "").toLongOrNull()
    return credits?.takeIf { it > 0 }?.let { "credits:$it" } ?: planCode
}

/**
 * The amount is in hundredths. 1999 USD gives "$19.99", 1900 USD gives "$19", and 1905 EUR gives
 * "EUR 19.05" with the code and a space as prefix.
 */
private fun formatPrice(
    amount: Long,
    currency: String,
): String {
    val prefix = when (currency.uppercase(Locale.ROOT)) {
        "CNY", "RMB" -> "\u00A5"
        "USD" -> "$"
        else -> "$currency "
    }
    val whole = amount / 100
    val cents = (amount % 100).toInt()
    return prefix + if (cents == 0) {
        whole.toString()
    } else {
        "$whole." + cents.toString().padStart(2, '0')
    }
}

/**
 * Matches the whole title as digits and commas, optionally followed by the Chinese unit word or
 * "credit"/"credits" (case-insensitive), with surrounding spaces allowed. " 1,000 Credits " gives
 * "1,000", while "1000 coins" is returned unchanged.
 */
internal fun extractCreditAmount(rawTitle: String): String {
    return Regex(
        pattern = """^\s*([\d,]+)\s*(?:积分|credits?)?\s*$""",
        option = RegexOption.IGNORE_CASE,
    ).matchEntire(rawTitle)?.groupValues?.get(1) ?: rawTitle
}

/**
 * This is count/2 rounded up, with at least one row and negatives treated as zero: 0 gives 1 row,
 * 3 gives 2 rows, 4 gives 2 rows.
 */
internal fun computeRowCount(count: Int): Int = maxOf(1, (maxOf(count, 0) + 1) / 2)

/**
 * Returns a dp count as Int, with n cards plus n-1 gaps. One row is 71, two rows 71*2 + 4 = 146.
 */
internal fun computeGridHeight(count: Int): Int {
    val rows = computeRowCount(count)
    return planCardHeight.value.toInt() * rows + gridSpacing.value.toInt() * (rows - 1)
}

/**
 * The receiver is the agreement URL. It is lowercased together with the title, and any
 * credit/point keyword in either one selects the credits policy type.
 */
private fun String.resolveAgreementType(title: String): String {
    val text = "$title $this".lowercase(Locale.ROOT)
    return if (text.contains("credit") ||
        text.contains("point") ||
        text.contains("积分")
    ) {
        "credits_policy"
    } else {
        "paid_service_terms"
    }
}
