/*
 * Renders a bottom sheet that shows credit totals and a paged, filterable history of credit
 * records. AppCreditsDetailPanel reads a CreditsDetailState from store.flow and picks one of three
 * remembered list states by the selected direction. It passes callbacks that call the store's
 * seek, more, retry and close down through CreditsDetailContent. That composable stacks a header
 * with totals and breakdown, the direction tabs and CreditsRecords, which switches on the tab's
 * load status between a spinner, a message and the record list. Its rows (CreditRowItemContent)
 * ask for more records within the last three. backwardScrollConnection keeps downward drags
 * inside the list until it reaches its top.
 */
package app.profile.ui

import android.graphics.Shader
import app.analytics2.PaymentEvents
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.billing2.CreditType
import app.design.AppIcon
import app.design.BrandColors2
import app.design.HHBottomSheet
import app.design.IconType
import app.design.noRippleClickable
import app.download.PlayerHolder
import app.resources.AppStrings
import billing2.CreditRecordType
import billing2.CreditsDetailRecord
import billing2.CreditsDetailState
import billing2.LoadState as LoadStatus
import dialog.LocalToastController
import dialog.findItemIndex as digItemIndex
import dialog.keyedInteraction as digItemKey
import dialog.markInteractive
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val backdropColor = Color(0xFF121212)

private val primaryTextColor = Color(0xFFE8E8E8)

private val secondaryTextColor = Color(0xFFACACAC)

private val iconTint = Color(0xFF5A5A5A)

/**
 * This is read once, when the file's top-level values are first initialized. If
 * BrandColors2.primary changes afterwards, the spinners and the positive counts that use
 * accentColor keep the old value.
 */
private val accentColor = BrandColors2.primary

/**
 * The gradient runs right to left, from the right edge to 20% of the width past the left edge, so
 * the last color stop is never drawn. For a 100-wide pill the line spans x=100 to x=-20, a length
 * of 120. The visible left edge sits at 100/120 ≈ 0.83 of the way along, which falls between the
 * second and third colors.
 */
private val gradientBrush =
    object : ShaderBrush() {
        override fun createShader(size: Size): Shader =
            LinearGradientShader(
                from = Offset(size.width, size.height / 2f),
                to = Offset(-size.width * 0.2f, size.height / 2f),
                colors = listOf(BrandColors2.primary, Color(0xFFFFAE2C), Color(0xFFFFF4CC)),
                colorStops = listOf(0f, 0.65f, 1f),
            )
    }

/**
 * Lays out the whole sheet body at a fixed height. The header block carries the total, the
 * recharge pill, the breakdown and an overlaid close button; the tabs and the record list come
 * below it. Every user action is forwarded to the caller's callbacks, and no state is kept here.
 */
@Composable
private fun CreditsDetailContent(
    detailState: CreditsDetailState,
    sheetHeight: Dp,
    state: LazyListState,
    onClose: () -> Unit,
    onRecharge: () -> Unit,
    onDirectionSelect: (CreditType) -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
) {
    // stringResource is composable and cannot be called inside the non-composable semantics block
    // below, so the close button's description is resolved here first.
    val closeDescription = stringResource(AppStrings.creditsDetailClose)
    // The column has a fixed height, and the records list below takes weight(1f). The list
    // therefore fills whatever height the header and tabs leave, and it scrolls inside that space
    // instead of growing the sheet.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(sheetHeight)
                .semantics { testTagsAsResourceId = true }
                .testTag("credits_detail_panel")
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The Box lets the close button sit over the top-end corner of the header column, on top
        // of the title row, without taking a layout slot of its own.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(AppStrings.creditsDetailTitle),
                    modifier = Modifier.fillMaxWidth(),
                    color = primaryTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dash is shown while overview is null, for example before the totals have
                    // loaded.
                    val points = detailState.overview?.totalPoints?.toString() ?: "—"
                    Text(
                        text = points,
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // Clip and background come before the click and padding modifiers, so the
                    // gradient pill and the click area both cover the 17×7 dp padding around the
                    // label.
                    Text(
                        text = stringResource(AppStrings.creditsDetailRecharge),
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(brush = gradientBrush)
                                .noRippleClickable(onClick = onRecharge)
                                .padding(horizontal = 17.dp, vertical = 7.dp)
                                .testTag("credits_detail_recharge"),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                CreditsBreakdown(detailState)
            }
            // The touch target is 48 dp while the icon is only 24 dp, which keeps the close button
            // easy to hit.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(48.dp)
                        .clickable(onClick = onClose)
                        .semantics { contentDescription = closeDescription }
                        .testTag("credits_detail_close"),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(type = IconType.Close, size = 24.dp, tint = iconTint)
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
        CreditsDirectionTabs(
            selected = detailState.selectedDirection,
            onSelect = onDirectionSelect,
        )
        // The list receives the list state for the selected direction. Switching tabs therefore
        // swaps in a different scroll position, not a reset of one shared position.
        CreditsRecords(
            detailState = detailState,
            state = state,
            onLoadMore = onLoadMore,
            onRetry = onRetry,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Shows the subscription, recharge and free amounts side by side. Each amount falls back to a dash
 * when overview is null.
 */
@Composable
private fun CreditsBreakdown(detailState: CreditsDetailState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(25.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth(),
    ) {
        BreakdownItem(stringResource(AppStrings.creditsBreakdownSubscription), detailState.overview?.subscriptionCredits)
        BreakdownItem(stringResource(AppStrings.creditsBreakdownRecharge), detailState.overview?.rechargeCredits)
        BreakdownItem(stringResource(AppStrings.creditsBreakdownFree), detailState.overview?.freeCredits)
    }
}

/**
 * A null value is drawn as a dash, so a missing amount is not confused with a real zero.
 */
@Composable
private fun BreakdownItem(
    label: String,
    value: Long?,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = secondaryTextColor, fontSize = 14.sp)
        val displayValue = value?.toString() ?: "—"
        Text(
            text = displayValue,
            color = primaryTextColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun CreditsDirectionTabs(
    selected: CreditType,
    onSelect: (CreditType) -> Unit,
) {
    // The outer padding, clip and faint background form the track. The inner 2 dp padding insets
    // the tabs, so a selected tab's lighter pill sits slightly inside the track's rounded edge.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(50.dp))
                .background(Color.White.copy(alpha = 0.02f))
                .padding(2.dp)
                .testTag("credits_detail_tabs"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs are always drawn in this fixed order and each takes weight(1f), an equal third of
        // the width. The when has no else branch, so it must cover every CreditType; a new type
        // needs a label here and a list state in AppCreditsDetailPanel.
        listOf(CreditType.ALL, CreditType.EXPENSE, CreditType.INCOME).forEach { direction: CreditType ->
            val label =
                when (direction) {
                    CreditType.ALL -> stringResource(AppStrings.creditsTabAll)
                    CreditType.EXPENSE -> stringResource(AppStrings.creditsTabExpense)
                    CreditType.INCOME -> stringResource(AppStrings.creditsTabIncome)
                }
            // Selection only changes how the tab looks. Clicking calls onSelect even for the
            // already selected tab, and AppCreditsDetailPanel drops that repeat.
            val selectedTab = selected == direction
            Text(
                text = label,
                modifier =
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(50.dp))
                        .background(
                            if (selectedTab) {
                                Color.White.copy(alpha = 0.10f)
                            } else {
                                Color.Transparent
                            },
                        ).noRippleClickable { onSelect(direction) }
                        .padding(vertical = 7.dp)
                        .testTag("credits_detail_tab_${direction.name.lowercase()}"),
                color = if (selectedTab) Color.White else Color.White.copy(alpha = 0.60f),
                fontSize = 14.sp,
                fontWeight = if (selectedTab) FontWeight.Medium else FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Chooses what the list area shows from tabState.status. A spinner covers IDLE and LOADING, a text
 * message covers EMPTY, and a retry link covers FAILED. CONTENT shows the lazy list, with a
 * trailing spinner while more records load.
 */
@Composable
private fun CreditsRecords(
    detailState: CreditsDetailState,
    state: LazyListState,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tabState = detailState.selectedState
    when (tabState.phase) {
        LoadStatus.IDLE,
        LoadStatus.LOADING,
        -> {
            Box(
                modifier = modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = accentColor,
                    strokeWidth = 2.dp,
                )
            }
        }

        // EMPTY shows only a message with no retry link, so the user has nothing to tap.
        LoadStatus.EMPTY -> {
            CreditsStateMessage(stringResource(AppStrings.creditsRecordsEmpty), modifier = modifier)
        }

        // FAILED passes no message, so only the retry link shows, and it gets no top padding.
        LoadStatus.FAILED -> {
            CreditsStateMessage(
                message = null,
                modifier = modifier,
                retryLabel = stringResource(AppStrings.retry),
                onRetry = onRetry,
            )
        }

        LoadStatus.CONTENT -> {
            // The connection is keyed on state, so switching tabs builds one bound to the new list
            // state. The bound reference canScrollBackward is read live on each scroll event
            // rather than captured once.
            val nestedScrollConnection =
                remember(state) {
                    backwardScrollConnection(state::canScrollBackward)
                }
            // The callback is invoked with a key. It looks up the key's index through slotIndex
            // and calls onLoadMore, which reaches store.loadMore(), whenever shouldLoadMore returns
            // true for the current record count, hasMore and isLoadingMore. It then returns the
            // index.
            LazyColumn(
                modifier =
                    modifier
                        .fillMaxWidth()
                        .nestedScroll(nestedScrollConnection)
                        .testTag("credits_detail_records")
                        .digItemIndex { key ->
                            val index = findSlotIndex(tabState.records, key)
                            if (key.shouldLoadMore(tabState.records.size, tabState.hasMore, tabState.isLoadingMore)) {
                                onLoadMore()
                            }
                            index
                        },
                state = state,
                contentPadding = PaddingValues(top = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // stableId is the lazy-list key, so Compose keeps each row's state across reloads;
                // the row's slot key ("credit-row-slot:<index>") is what the index lookup above reads.
                val rows = CreditRowItemContent(tabState.records, tabState, detailState, onLoadMore)
                itemsIndexed(
                    items = tabState.records,
                    key = { _, record -> record.stableId },
                    itemContent = { index, _ -> with(rows) { Content(index) } },
                )
                // The loading row is appended after the records, so it shows up only at the bottom
                // of the list.
                if (tabState.isLoadingMore) {
                    item(key = "loading_more") {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = accentColor,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one history row: a localized title chosen by record type, the creation time, the signed
 * count and, when allowed, an expiry line.
 */
@Composable
internal fun CreditsRecordRow(
    record: CreditsDetailRecord,
    key: String,
    showExpiry: Boolean,
) {
    val title =
        when (record.kind) {
            CreditRecordType.EXPIRED -> stringResource(AppStrings.creditsRecordExpired)
            CreditRecordType.DAILY_FREE -> stringResource(AppStrings.creditsRecordDailyFree)
            CreditRecordType.OPERATION_ACTIVITY -> stringResource(AppStrings.creditsRecordOperationActivity)
            CreditRecordType.LEGACY_SUBSCRIPTION_SETTLEMENT ->
                stringResource(AppStrings.creditsRecordLegacySubscriptionSettlement)
            CreditRecordType.MUSIC_GENERATION -> stringResource(AppStrings.creditsRecordMusicGeneration)
            CreditRecordType.OTHER -> stringResource(AppStrings.creditsRecordOther)
        }
    // SimpleDateFormat uses the device's default time zone. Locale.ROOT keeps the digits and
    // pattern fixed whatever the UI language is. Keying remember on the millis means the
    // formatting runs only when the timestamp changes.
    val createdAt =
        remember(record.createdAtMillis) {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(record.createdAtMillis))
        }
    // A value of 0 or less means there is no expiry and yields null. Otherwise the pattern does
    // not zero-pad: a time of 5 March at 09:07 becomes "yyyy.3.5 09:07", with the real year in
    // place of yyyy.
    val expiresAt =
        remember(record.expiresAtMillis) {
            record.expiresAtMillis
                .takeIf { it > 0L }
                ?.let { SimpleDateFormat("yyyy.M.d HH:mm", Locale.ROOT).format(Date(it)) }
        }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .testTag("credits_detail_record")
                .digItemKey(key)
                .markInteractive(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = primaryTextColor,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(text = createdAt, color = secondaryTextColor, fontSize = 12.sp)
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // The shown text comes from displayCount, while the color is decided by the numeric
            // count. A count above zero is drawn in the accent color, and zero or less is drawn in
            // the primary text color.
            Text(
                text = record.displayCount,
                color = if (record.count > 0) accentColor else primaryTextColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            // The expiry line needs all three conditions: the tab allows it, the count is
            // positive, and an expiry timestamp above zero exists.
            if (showExpiry && record.count > 0 && expiresAt != null) {
                Text(
                    text = stringResource(AppStrings.creditsRecordExpiresAt, expiresAt),
                    color = secondaryTextColor,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Centers an optional message and an optional retry link in the space it is given. With both
 * arguments null it draws an empty column.
 */
@Composable
private fun CreditsStateMessage(
    message: String? = null,
    modifier: Modifier = Modifier,
    retryLabel: String? = null,
    onRetry: () -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (message != null) {
            Text(text = message, color = secondaryTextColor, fontSize = 14.sp)
        }
        if (retryLabel != null) {
            // The link's top padding is 10 dp only when a message sits above it, so a link shown
            // alone stays exactly centered.
            Text(
                text = retryLabel,
                modifier =
                    Modifier
                        .padding(top = if (message != null) 10.dp else 0.dp)
                        .testTag("credits_detail_retry")
                        .clickable(onClick = onRetry),
                color = accentColor,
                fontSize = 14.sp,
            )
        }
    }
}

// Consumes leftover downward scroll and fling while the list can still scroll back, so the sheet stays put.
fun backwardScrollConnection(canScrollBackward: () -> Boolean): NestedScrollConnection =
    object : NestedScrollConnection {
        // A positive y in available means downward drag left over after the list has scrolled. It
        // is taken only for user input and only while the list can still scroll back. Once the
        // list reaches its top, the remainder passes on to the parent sheet.
        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset =
            if (source == NestedScrollSource.UserInput && available.y > 0f && canScrollBackward()) {
                Offset(x = 0f, y = available.y)
            } else {
                Offset.Zero
            }

        // This has no source check, so any leftover downward fling velocity is absorbed while the
        // list can still scroll back. A fast fling that stops short of the top therefore does not
        // carry on into the sheet.
        override suspend fun onPostFling(
            consumed: Velocity,
            available: Velocity,
        ): Velocity =
            if (available.y > 0f && canScrollBackward()) {
                Velocity(x = 0f, y = available.y)
            } else {
                Velocity.Zero
            }
    }

/**
 * Shows the credits sheet while store.isOpen is true, wiring store state, toast events and
 * analytics into CreditsDetailContent. Recharge and close first animate the sheet shut and then
 * close the store, and recharge then calls onRechargeRequested.
 */
@Composable
fun AppCreditsDetailPanel(
    store: PlayerHolder,
    onRechargeRequested: () -> Unit,
) {
    // The three list states are remembered before the early return. Their slots stay in
    // composition while the panel is closed, so each tab keeps its scroll position across close
    // and reopen for as long as this composable stays in the tree.
    val topListState = rememberLazyListState()
    val expenseListState = rememberLazyListState()
    val incomeListState = rememberLazyListState()
    // Everything below runs only while the panel is open, including the flow collection and the
    // event collector.
    if (!store.active) return
    val detailState = store.flow.collectAsState()
    val context = LocalContext.current
    val toast = LocalToastController.current
    // The effect restarts if the store or the toast controller changes. It is cancelled when the
    // panel closes, so events sent while the panel is closed are not collected here.
    LaunchedEffect(store, toast) {
        store.events.collect(ErrorToastCollector(toast, context))
    }
    val listState =
        when (detailState.value.selectedDirection) {
            CreditType.ALL -> topListState
            CreditType.EXPENSE -> expenseListState
            CreditType.INCOME -> incomeListState
        }
    // The sheet body is 70% of the screen height; a screen 800 dp tall gives a 560 dp sheet.
    val sheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.7f
    val scope = rememberCoroutineScope()
    HHBottomSheet(
        onDismiss = store::close,
        containerColor = backdropColor,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        cornerRadius = 16,
        skipPartiallyExpanded = false,
        testTag = "credits_detail_backdrop_close",
    ) { sheetState ->
        CreditsDetailContent(
            detailState = detailState.value,
            sheetHeight = sheetHeight,
            state = listState,
            onClose = {
                scope.launch {
                    // hide() suspends until the sheet has animated away. Only then does
                    // store.close() flip isOpen, which removes this composable; closing first
                    // would drop the sheet without its animation.
                    sheetState.hide()
                    store.close()
                }
            },
            onRecharge = {
                val totalPoints = detailState.value.overview?.totalPoints
                PaymentEvents.logPointsAction(
                    action = "open_recharge",
                    ledgerFilter = detailState.value.selectedDirection.name.lowercase(),
                    planCode = "",
                    success = true,
                    balanceBucket = PaymentEvents.rangeLabel(totalPoints),
                    pageName = "subscription_hub",
                )
                scope.launch {
                    // The recharge event is logged before the sheet hides. onRechargeRequested
                    // runs only after the sheet has hidden and the store has closed.
                    sheetState.hide()
                    store.close()
                    onRechargeRequested()
                }
            },
            onDirectionSelect = { selected ->
                if (selected != detailState.value.selectedDirection) {
                    // A repeat click on the current tab is filtered out above, so seek and the
                    // filter event fire once per real change. The event logs the selected value
                    // because detailState may still hold the old direction at this point.
                    store.selectDirection(selected)
                    val totalPoints = detailState.value.overview?.totalPoints
                    PaymentEvents.logPointsAction(
                        action = "filter",
                        ledgerFilter = selected.name.lowercase(),
                        planCode = "",
                        success = true,
                        balanceBucket = PaymentEvents.rangeLabel(totalPoints),
                        pageName = "subscription_hub",
                    )
                }
            },
            onLoadMore = { store.loadMore() },
            onRetry = { store.retrySelected() },
        )
    }
}

/** Rows from the third-last record on ask for the next page. */
private const val LOAD_MORE_THRESHOLD = 3

/**
 * True when the row with this key is among the last [LOAD_MORE_THRESHOLD] of [recordCount]
 * records, more records exist and no page is loading.
 */
private fun String.shouldLoadMore(recordCount: Int, hasMore: Boolean, isLoadingMore: Boolean): Boolean =
    isSlotEligible(this, recordCount - LOAD_MORE_THRESHOLD, hasMore, isLoadingMore)
