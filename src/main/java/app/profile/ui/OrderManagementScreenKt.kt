/*
 * Renders an order-management screen that lists credit purchases and subscriptions, with loading,
 * empty, failure and paginated list states. AppOrderManagementScreen collects the controller's
 * state and hands it to OrderManagementContent. That function picks a body for each LoadState,
 * fills the lazy list through buildOrderList, and asks for the next page once the last item is
 * visible. Tapping cancel on a renewing subscription card stores that subscription in the shared
 * `selected` state, which shows the retention dialog. Confirming clears the selection and then
 * calls onSubscriptionSelect, which either opens the store's subscription management or asks the
 * controller to unsubscribe. Formatting helpers turn minor-unit amounts, epoch millis and channel
 * codes into display text.
 */
package app.profile.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.billing2.ChannelAllowlist
import app.billing2.MembershipBenefitsConfig
import app.billing2.MembershipTierBenefits
import app.billing2.Purchase
import app.billing2.SubscriptionState
import app.billing2.SubscriptionStatus
import app.billing2.SubscriptionStatusClassifier
import app.design.AppIcon
import app.design.BrandColors2
import app.design.IconType
import app.design.noRippleClickable
import dialog.HHBusinessDialogSurface as BusinessDialogSurface
import app.download.LazyPlayerHolder
import app.download.isAppleStore
import app.download.openSubscriptionManagement
import androidx.activity.compose.BackHandler
import billing2.LoadState
import billing2.OrderManagementState
import app.resources.DrawableIds
import app.resources.FontRes
import app.resources.ResourceIds
import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Dark screen background, also reused as the dark text and button colour inside the white
 * retention dialog.
 */
private val backgroundColor: Color = Color(0xFF121212L)

/**
 * Used for the header icon and title, spinners, the retry label and button text on dark surfaces.
 */
private val accentColor: Color = Color(0xFFE8E8E8L)

private val bodyTextColor: Color = Color(0xFFACACACL)

/**
 * Nearly transparent white, so cards sit just above the background.
 */
private val cardColor: Color = Color.White.copy(alpha = 0.02f)

/**
 * Used only by the retention dialog title.
 */
private val fontFamily: FontFamily = FontFamily(Font(FontRes.appFont, FontWeight.Normal))

/**
 * Card for a one-off credits purchase: an icon and credit count, then the paid amount, paid date
 * and order number. The test tag embeds the purchase id so tests can address a single card.
 */
@Composable
internal fun CreditsOrderCard(purchase: Purchase.CreditsPurchase): Unit {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(cardColor)
            .padding(12.dp).testTag("order_item_${purchase.id}"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(DrawableIds.creditsIcon), null, Modifier.size(16.dp))
            // Letter spacing is 2% of the font size in sp, here 14 * 0.02 = 0.28sp. The same
            // pattern repeats throughout the file.
            Text(stringResource(ResourceIds.creditsOrderTitle, purchase.creditsAmount), color = Color.White, fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium, letterSpacing = (14 * 0.02).sp)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            OrderBodyLine(stringResource(ResourceIds.paidAmountLine, formatPrice(purchase.paidAmountMinor, purchase.currency)))
            OrderBodyLine(stringResource(ResourceIds.paidAtLine, formatDate(purchase.paidAtMillis)))
            // Only the order-number line passes a description, so accessibility services read the
            // line followed by the raw order number.
            OrderBodyLine(stringResource(ResourceIds.orderNoLine, purchase.orderNo), purchase.orderNo)
        }
    }
}

/**
 * Single-line body text that is cut with an ellipsis when too long. When a description is given,
 * the content description becomes "text description" through setOrderLineDescription; for example,
 * text "A" with description "B" gives "A B".
 */
@Composable
private fun OrderBodyLine(text: String, description: String? = null): Unit {
    val modifier: Modifier = Modifier.fillMaxWidth().then(if (description == null) Modifier else Modifier.semantics { setOrderLineDescription(text, description, this) })
    Text(text = text, modifier = modifier, color = bodyTextColor, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = (12 * 0.02).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

/**
 * Places the empty-state content 31.5dp above the vertical centre of the window root rather than
 * the centre of its own box, so the header above does not shift it.
 */
@Composable
private fun OrderEmpty(): Unit {
    ScreenCenterOffsetLayout(offset = (-31.5).dp, modifier = Modifier.fillMaxSize().testTag("order_empty"), content = OrderManagementLambdas.getEmptyStateLambda)
}

/**
 * A centred pill-shaped retry label that calls onRetry without a ripple.
 */
@Composable
private fun OrderFailure(onRetry: () -> Unit): Unit {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = stringResource(ResourceIds.retryLabel), modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Color.White.copy(alpha = 0.08f)).noRippleClickable(onClick = onRetry).padding(horizontal = 24.dp, vertical = 12.dp).testTag("order_retry"), color = accentColor, fontSize = 14.sp)
    }
}

/**
 * Centred spinner shown for both IDLE and LOADING.
 */
@Composable
private fun OrderLoading(): Unit {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp).testTag("order_loading"), accentColor, 2.dp)
    }
}

/**
 * Holds only two pieces of local state: the list scroll position and the subscription waiting for
 * cancel confirmation. Everything else comes from state and callbacks. isBusy enables or disables
 * the back handler, and onLoadMore is driven by list visibility rather than by a button.
 */
@Composable
fun OrderManagementContent(
    state: OrderManagementState,
    membershipBenefits: MembershipTierBenefits,
    channelAllowlist: ChannelAllowlist = ChannelAllowlist.DEFAULT,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isBusy: Boolean = true,
    onRetry: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    onSubscriptionSelect: (Purchase.Subscription) -> Unit = {}
): Unit {
    val listState: LazyListState = rememberLazyListState()
    val selected: MutableState<Purchase.Subscription?> = remember { mutableStateOf(null) }
    // While enabled, back first dismisses an open retention dialog and only calls onBack when
    // nothing is selected.
    BackHandler(isBusy) { onBackOrClearSelection(onBack, selected) }
    // Requests the next page once the last loaded item becomes visible.
    LaunchedEffect(listState, state.hasMore, state.isLoadingMore) { snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { index -> if (index != null && state.hasMore == true && !state.isLoadingMore && index >= state.items.lastIndex) onLoadMore() } }
    Box(modifier = modifier.fillMaxSize().background(backgroundColor).testTag("order_management_screen"), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OrderManagementHeader(onBack)
            // IDLE is treated like LOADING, so a spinner shows before the first request completes.
            when (state.phase) {
                LoadState.IDLE, LoadState.LOADING -> OrderLoading()
                LoadState.EMPTY -> OrderEmpty()
                LoadState.FAILED -> OrderFailure(onRetry)
                LoadState.CONTENT -> LazyColumn(modifier = Modifier.fillMaxSize().testTag("order_management_list"), state = listState, contentPadding = PaddingValues(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { buildOrderList(state, channelAllowlist, selected, this) }
            }
        }
        // Copied into a local so the smart cast holds and the confirm callback keeps this exact
        // subscription after `selected` is reset.
        val selected2: Purchase.Subscription? = selected.value
        if (selected2 != null) {
            // The dialog counts as busy while this subscription's biz id is in
            // cancellingSubscriptionBizIds. Confirm clears the selection before forwarding, so the
            // dialog closes immediately.
            SubscriptionCancellationRetentionDialog(membershipBenefits, state.cancellingSubscriptionBizIds.contains(selected2.subscriptionBizId), { selected.value = null }, { selected.value = null; onSubscriptionSelect(selected2) })
        }
    }
}

/**
 * Shared by the back handler: dismissing a pending selection takes priority over leaving the
 * screen.
 */
private fun onBackOrClearSelection(onBack: () -> Unit, selected: MutableState<Purchase.Subscription?>): Unit {
    if (selected.value != null) {
        selected.value = null
    } else {
        onBack()
    }
}

/**
 * Items are keyed by purchase id so each card keeps its identity as pages are appended. Ids must
 * be unique across all loaded pages, because LazyColumn rejects duplicate keys.
 */
private fun buildOrderList(
    state: OrderManagementState,
    channelAllowlist: ChannelAllowlist,
    selected: MutableState<Purchase.Subscription?>,
    scope: LazyListScope
): Unit {
    val items1: List<Purchase> = state.items
    scope.items(items1, key = { purchase -> purchase.id }) { purchase ->
        when (purchase) {
            is Purchase.CreditsPurchase -> CreditsOrderCard(purchase)
            is Purchase.Subscription -> SubscriptionOrderCard(purchase, state.cancellingSubscriptionBizIds.contains(purchase.subscriptionBizId), channelAllowlist) { selected.value = purchase }
        }
    }
    // A trailing spinner row appears while the next page loads. It takes an index after the last
    // purchase, so it also satisfies the load-more visibility check.
    if (state.isLoadingMore) scope.item(key = "order-loading-more") {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp), accentColor, 2.dp)
        }
    }
}

/**
 * Fixed-height top bar. The title is centred in the whole bar on its own, independent of the back
 * button's width.
 */
@Composable
private fun OrderManagementHeader(onBack: () -> Unit): Unit {
    Box(modifier = Modifier.fillMaxWidth().height(38.dp).padding(horizontal = 11.dp), contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.align(Alignment.CenterStart).size(43.dp).testTag("order_management_back").noRippleClickable(onClick = onBack), contentAlignment = Alignment.Center) {
            AppIcon(IconType.Back, 26.dp, tint = accentColor)
        }
        Text(text = stringResource(ResourceIds.orderManagementTitle), modifier = Modifier.align(Alignment.Center), color = accentColor, fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium, letterSpacing = (16 * 0.02).sp)
    }
}

/**
 * Places its single child so that the child's centre lands at the root's vertical centre plus
 * offset, converted into this layout's own coordinates. The first pass centres within its own
 * height. After onGloballyPositioned reports, the state write triggers a new placement. Example:
 * root height 2000px, offsetPx -63, layout top at y=200 gives 1000 - 63 - 200 = 737. A 100px-tall
 * child is then placed at y = 737 - 50 = 687.
 */
@Composable
private fun ScreenCenterOffsetLayout(
    offset: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
): Unit {
    val offsetPx: Float = LocalDensity.current.run { offset.toPx() }
    val measuredOffset: MutableState<Float?> = remember { mutableStateOf(null) }
    Layout(
        content = content,
        modifier = modifier.onGloballyPositioned { coordinates: LayoutCoordinates ->
            val newOffset: Float = coordinates.findRootCoordinates().size.height / 2f + offsetPx - coordinates.positionInRoot().y
            val current: Float? = measuredOffset.value
            // Only differences over 0.5px are written, so sub-pixel jitter cannot cause an endless
            // placement and write loop.
            if (current == null || abs(current - newOffset) > 0.5f) measuredOffset.value = newOffset
        }
    ) { measurables, constraints ->
        val placeable: Placeable = measurables.single().measure(constraints.copy(minWidth = 0, minHeight = 0))
        val width: Int = constraints.maxWidth
        // With unbounded height the layout falls back to the minimum height, and centring uses
        // that value.
        val height: Int = if (constraints.hasBoundedHeight) constraints.maxHeight else constraints.minHeight
        layout(width, height) {
            val centerY: Float = measuredOffset.value ?: (height / 2f)
            // Horizontal centring uses integer division, so odd leftovers round toward the left.
            placeable.placeRelative((width - placeable.width) / 2, (centerY - placeable.height / 2f).toInt())
        }
    }
}

/**
 * RUNNING gets brand-coloured text on a tinted background; every other status gets white text on
 * translucent white.
 */
@Composable
private fun StatusBadge(status: SubscriptionStatus, text: String): Unit {
    val running: Boolean = status == SubscriptionStatus.RUNNING
    Text(
        text = text,
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(if (running) Color(0x0DFF6849) else Color.White.copy(alpha = 0.1f)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (running) BrandColors2.primary else Color.White,
        fontSize = 11.sp,
        lineHeight = 15.sp,
        letterSpacing = (11 * 0.02).sp
    )
}

/**
 * Retention dialog showing the tier's monthly credits and estimated song count. onKeep is also
 * passed to the dialog surface. The keep button is always active, while the cancel button is
 * disabled while isBusy.
 */
@Composable
fun SubscriptionCancellationRetentionDialog(
    benefits: MembershipTierBenefits,
    isBusy: Boolean,
    onKeep: () -> Unit,
    onCancelSubscription: () -> Unit
): Unit {
    BusinessDialogSurface(onKeep, Modifier.testTag("subscription_cancel_retention_dialog"), Color(0xB3020202L), false) {
        val source: MutableInteractionSource = remember { MutableInteractionSource() }
        // Consumes clicks on the card so they do not reach the dismissing scrim.
        Box(modifier = Modifier.width(240.dp).height(310.dp).clip(RoundedCornerShape(24.dp)).background(Color.White).clickable(interactionSource = source, indication = null) {}, contentAlignment = Alignment.TopStart) {
            // The children are stacked with fixed top paddings inside the 310dp card: header image
            // 0–140dp, title at 58, credits row at 123, estimate at 168, and two 45dp buttons from
            // 204 ending at 294.
            Image(painterResource(DrawableIds.retentionHeader), null, Modifier.fillMaxWidth().height(140.dp).align(Alignment.TopCenter), contentScale = ContentScale.FillBounds)
            Text(stringResource(ResourceIds.retentionTitle), modifier = Modifier.align(Alignment.TopCenter).padding(top = 58.dp), color = backgroundColor, fontSize = 24.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Normal, fontFamily = fontFamily, textAlign = TextAlign.Center)
            Row(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(start = 8.dp, top = 123.dp, end = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Bottom) {
                Text(stringResource(ResourceIds.retentionCreditsPrefix), modifier = Modifier.padding(bottom = 4.dp), color = backgroundColor, fontSize = 16.sp, lineHeight = 20.sp, letterSpacing = (16 * 0.02).sp)
                // Negative spacing tightens the large numeral: -35 * 0.05 = -1.75sp.
                Text(benefits.monthlyCredits.toString(), modifier = Modifier.padding(horizontal = 4.dp), color = BrandColors2.primary, fontSize = 35.sp, lineHeight = 35.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Normal, letterSpacing = (-35 * 0.05).sp)
                Text(stringResource(ResourceIds.creditsUnit), modifier = Modifier.padding(bottom = 3.dp), color = backgroundColor, fontSize = 14.sp, lineHeight = 18.sp, letterSpacing = (14 * 0.02).sp)
            }
            Text(stringResource(ResourceIds.retentionSongsEstimate, benefits.estimatedSongs), modifier = Modifier.align(Alignment.TopCenter).padding(top = 168.dp), color = Color(0xFF7D7D7DL), fontSize = 14.sp, lineHeight = 18.sp, letterSpacing = (14 * 0.02).sp, textAlign = TextAlign.Center)
            Column(modifier = Modifier.align(Alignment.TopCenter).padding(top = 204.dp).width(195.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Box(modifier = Modifier.fillMaxWidth().height(45.dp).clip(RoundedCornerShape(50.dp)).background(backgroundColor).noRippleClickable(onClick = onKeep).testTag("subscription_cancel_keep"), contentAlignment = Alignment.Center) {
                    Text(stringResource(ResourceIds.keepSubscription), color = accentColor, fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium, letterSpacing = (14 * 0.02).sp)
                }
                // Unlike the keep button, this one uses clickable's default indication and honours
                // the enabled flag.
                Box(modifier = Modifier.fillMaxWidth().height(45.dp).clickable(enabled = !isBusy, onClick = onCancelSubscription).testTag("subscription_cancel_confirm"), contentAlignment = Alignment.Center) {
                    Text(stringResource(ResourceIds.cancelSubscription), color = backgroundColor, fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium, letterSpacing = (14 * 0.02).sp)
                }
            }
        }
    }
}

/**
 * Classifies the subscription from its status, expiry and the current clock, and that state drives
 * both the badge and the detail lines. The clock is read during composition, so the classification
 * only changes when the card recomposes.
 */
@Composable
internal fun SubscriptionOrderCard(
    subscription: Purchase.Subscription,
    isBusy: Boolean,
    channelAllowlist: ChannelAllowlist,
    onCancel: () -> Unit
): Unit {
    val state: SubscriptionState = SubscriptionStatusClassifier.toSubscriptionState(subscription.status, subscription.expiresAtMillis, System.currentTimeMillis())
    // Both active states display as RUNNING, so a cancelled but unexpired subscription still shows
    // as running. OTHER falls back to the raw server status.
    val status: SubscriptionStatus = when (state) {
        SubscriptionState.ACTIVE_RENEWING -> SubscriptionStatus.RUNNING
        SubscriptionState.ACTIVE_CANCELED -> SubscriptionStatus.RUNNING
        SubscriptionState.EXPIRED -> SubscriptionStatus.EXPIRED
        SubscriptionState.OTHER -> subscription.status
    }
    val statusText: String = when (status) {
        SubscriptionStatus.RUNNING -> stringResource(ResourceIds.statusRunning)
        // CANCELING and CANCELED share one label.
        SubscriptionStatus.CANCELING -> stringResource(ResourceIds.statusCanceled)
        SubscriptionStatus.CANCELED -> stringResource(ResourceIds.statusCanceled)
        SubscriptionStatus.EXPIRED -> stringResource(ResourceIds.statusExpired)
        SubscriptionStatus.QUEUED -> stringResource(ResourceIds.statusQueued)
        SubscriptionStatus.DEFERRED -> stringResource(ResourceIds.statusDeferred)
        SubscriptionStatus.UNKNOWN -> stringResource(ResourceIds.statusUnknown)
    }
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(cardColor).padding(12.dp).testTag("order_item_${subscription.id}"), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The pro icon is chosen when the display name contains the fixed substring or the
            // plan code contains "pro" in any case; for example, plan code "monthly_PRO" picks the
            // pro icon.
            val iconRes: Int = if (!subscription.displayName.contains("专业") && !subscription.planCode.contains("pro", ignoreCase = true)) DrawableIds.subscriptionIcon else DrawableIds.proSubscriptionIcon
            Image(painterResource(iconRes), null, Modifier.size(18.dp))
            Text(subscription.displayName, Modifier.weight(1.0f, false), color = Color.White, fontSize = 14.sp, lineHeight = 18.sp, letterSpacing = (14 * 0.02).sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            StatusBadge(status, statusText)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Renewing subscriptions show next-charge details, cancelled ones show effective and
            // expiry dates, and expired or other ones show receipt lines. OTHER labels the date as
            // a purchase date rather than a paid date.
            when (state) {
                SubscriptionState.ACTIVE_RENEWING -> {
                    OrderBodyLine(stringResource(ResourceIds.nextChargeAmountLine, formatPrice(subscription.nextChargeAmountMinor, subscription.nextChargeCurrency)))
                    OrderBodyLine(stringResource(ResourceIds.nextChargeDateLine, formatDate(subscription.nextChargeAtMillis)))
                    OrderBodyLine(stringResource(ResourceIds.effectiveDateLine, formatDate(subscription.effectiveAtMillis)))
                    // The next-period credits line appears only for a positive count.
                    if (subscription.nextPeriodCredits > 0L) OrderBodyLine(stringResource(ResourceIds.nextPeriodCreditsLine, subscription.nextPeriodCredits))
                }
                SubscriptionState.ACTIVE_CANCELED -> {
                    OrderBodyLine(stringResource(ResourceIds.effectiveDateLine, formatDate(subscription.effectiveAtMillis)))
                    OrderBodyLine(stringResource(ResourceIds.expiryDateLine, formatDate(subscription.expiresAtMillis)))
                }
                SubscriptionState.EXPIRED -> {
                    OrderBodyLine(stringResource(ResourceIds.paidAmountLine, formatPrice(subscription.paidAmountMinor, subscription.currency)))
                    OrderBodyLine(stringResource(ResourceIds.paidAtLine, formatDate(subscription.paidAtMillis)))
                    OrderBodyLine(stringResource(ResourceIds.orderNoLine, subscription.orderNo), subscription.orderNo)
                    OrderBodyLine(stringResource(ResourceIds.paymentChannelLine, paymentChannelName(subscription.inAppPurchaseChannel)))
                }
                SubscriptionState.OTHER -> {
                    OrderBodyLine(stringResource(ResourceIds.paidAmountLine, formatPrice(subscription.paidAmountMinor, subscription.currency)))
                    OrderBodyLine(stringResource(ResourceIds.purchaseDateLine, formatDate(subscription.paidAtMillis)))
                    OrderBodyLine(stringResource(ResourceIds.orderNoLine, subscription.orderNo), subscription.orderNo)
                    OrderBodyLine(stringResource(ResourceIds.paymentChannelLine, paymentChannelName(subscription.inAppPurchaseChannel)))
                }
            }
        }
        // Cancel is offered only for renewing subscriptions whose renewal channel passes the
        // allowlist. Its test tag uses the biz id.
        if (state == SubscriptionState.ACTIVE_RENEWING) {
            if (channelAllowlist.isAllowed(subscription.renewalInAppPurchaseChannel)) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    Text(stringResource(ResourceIds.cancelSubscription), modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.05f)).clickable(enabled = !isBusy, onClick = onCancel).padding(horizontal = 12.dp, vertical = 6.dp).testTag("order_cancel_${subscription.subscriptionBizId}"), color = accentColor, fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = (12 * 0.02).sp)
                }
            }
        }
    }
}

/**
 * Non-positive timestamps render as an em dash. A new formatter is built per call and uses the
 * default locale and time zone; for example, 0 gives "—".
 */
private fun formatDate(timestampMillis: Long): String {
    if (timestampMillis <= 0L) return "\u2014"
    return SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(Date(timestampMillis))
}

/**
 * A blank currency code defaults to CNY. An unknown code leaves the currency null, so two decimals
 * are assumed and the locale's default currency applies. Example: 1999 with "USD" becomes 19.99,
 * and 1999 with "JPY" stays 1999. A negative fraction-digit count also falls back to 2. If
 * formatting throws, the result is the raw code followed by the amount.
 */
private fun formatPrice(amountMinor: Long, currencyCode: String): String {
    val currencyCode2: String = if (currencyCode.isBlank()) "CNY" else currencyCode
    val currency: Currency? = runCatching { Currency.getInstance(currencyCode2) }.getOrNull()
    val amount: BigDecimal = BigDecimal.valueOf(amountMinor).movePointLeft(currency?.defaultFractionDigits?.takeIf { it >= 0 } ?: 2)
    return runCatching {
        NumberFormat.getCurrencyInstance().apply { if (currency != null) setCurrency(currency) }.format(amount)
    }.getOrElse { "$currencyCode $amount" }
}

@Composable
private fun paymentChannelName(channel: String): String {
    // Codes are trimmed and upper-cased in the root locale, so " google_play " matches the Google
    // label. Anything unmatched gets the generic label.
    return when (channel.trim().uppercase(Locale.ROOT)) {
        "APPLE", "APPLE_IAP", "APP_STORE" -> stringResource(ResourceIds.channelApple)
        "CARD", "CREDIT_CARD" -> stringResource(ResourceIds.channelCard)
        "GOOGLE", "GOOGLE_PLAY" -> stringResource(ResourceIds.channelGoogle)
        "ALIPAY" -> stringResource(ResourceIds.channelAlipay)
        else -> stringResource(ResourceIds.channelOther)
    }
}

/**
 * Connects the holder's controller to the content. store.active is passed as isBusy and
 * store::deactivate as onBack. On confirm, an Apple renewal channel opens the store's subscription
 * management, with onFallback called if that returns false. Any other channel asks the controller
 * to unsubscribe by biz id.
 */
@Composable
fun AppOrderManagementScreen(
    store: LazyPlayerHolder,
    membershipTier: String,
    onFallback: (String) -> Unit = {},
    modifier: Modifier = Modifier
): Unit {
    val state: State<OrderManagementState> = store.getController().uiState.collectAsState()
    // Remembered so the same default instances persist across recompositions.
    val membershipConfig: MembershipBenefitsConfig = remember { MembershipBenefitsConfig.DEFAULT }
    val channelAllowlist: ChannelAllowlist = remember { ChannelAllowlist.DEFAULT }
    val context: Context = LocalContext.current
    // Resolved during composition because stringResource cannot be called from the non-composable
    // callback.
    val unsupportedTitle: String = stringResource(ResourceIds.manageSubscriptionFallback)
    val orderState: OrderManagementState = state.value
    // Looked up again on each recomposition for the current tier.
    val membershipBenefits: MembershipTierBenefits = membershipConfig.forTier(membershipTier)
    OrderManagementContent(orderState, membershipBenefits, channelAllowlist, store::deactivate, modifier, store.active, store.getController()::onReload, store.getController()::loadMore) { subscription ->
        if (isAppleStore(subscription.renewalInAppPurchaseChannel)) {
            if (!openSubscriptionManagement(context)) onFallback(unsupportedTitle)
        } else {
            store.getController().onUnsubscribeClick(subscription.subscriptionBizId)
        }
    }
}

/**
 * Joins the line text and the extra description with a single space, for example "A" and "B"
 * become "A B".
 */
private fun setOrderLineDescription(text: String, itemDescription: String, receiver: SemanticsPropertyReceiver): Unit {
    receiver.contentDescription = "$text $itemDescription"
}
