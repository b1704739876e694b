/*
 * Reports profile tab views and card impressions by polling layout positions of tracked cards.
 * MineTelemetryScope keeps one TabLayoutState per account, pushes the current account and cards
 * into it, and checks visibility on a loop. Cards marked with mineTrackedCard store their
 * coordinates in the state's cache under a "tab:id" key. Pausing, losing window focus or leaving
 * composition passes an empty impression list with tracking off, or clears the cache.
 */
package app.download

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.analytics2.ProfileEvents
import app.analytics2.ProfileTelemetryCard
import kotlinx.coroutines.delay

/**
 * Null outside a MineTelemetryScope, so mineTrackedCard leaves the modifier unchanged there.
 */
internal val LocalMineScope = staticCompositionLocalOf<TabLayoutState?> { null }

@Composable
fun MineTelemetryScope(
    accountId: String,
    tab: String,
    cards: List<ProfileTelemetryCard>,
    content: @Composable (TabLayoutState) -> Unit,
) {
    // Keyed on accountId, so switching accounts starts with a fresh state and cache.
    val scope = remember(accountId) { TabLayoutState() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The polling loop is keyed only on scope and lifecycle, so it reads the latest tab and focus
    // through these updated states without restarting.
    val currentTab = rememberUpdatedState(tab)
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val currentWindowFocused by rememberUpdatedState(windowFocused)

    // Restarts on each focus change and reports no visible cards when focus is lost.
    LaunchedEffect(scope, windowFocused) {
        if (!windowFocused) {
            scope.getTabTracker().trackImpressions(emptyList(), SystemClock.elapsedRealtime(), false)
        }
    }

    // Runs after every successful composition, so the loop reads the current account and cards.
    SideEffect {
        scope.setAccountId(accountId)
        scope.setItems(cards)
    }

    // Polls every 200 ms for the cards that are at least half visible.
    LaunchedEffect(scope, lifecycle) {
        var wasSelfProfile = false
        while (true) {
            val acc = ProfileEvents.isSelfProfile()
            // Resets only on the change from not-self to self profile, not on every tick.
            if (acc && !wasSelfProfile) {
                scope.getTabTracker().resetForAccount(accountId)
            }
            val shouldTrack = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && acc && currentWindowFocused
            if (shouldTrack) {
                val current = currentTab.value
                val cardCount = scope.getItems().count { it.listType == current }
                scope.getTabTracker().trackTabView(accountId, current, cardCount)
            }
            // Insets the top by getWidth and the bottom by getHeight, and the bottom never goes
            // above the new top. For example, bounds 0..1000 with 100 and 200 give 100..800.
            val viewport = scope.getBounds().let { b ->
                Rect(b.left, b.top + scope.getWidth(), b.right, (b.bottom - scope.getHeight()).coerceAtLeast(b.top + scope.getWidth()))
            }
            val visible = if (!shouldTrack) emptyList() else scope.getCache().mapNotNull { (key, coords) ->
                if (!coords.isAttached) return@mapNotNull null
                val overlap = coords.boundsInWindow().intersect(viewport)
                val totalArea = coords.size.width.toFloat() * coords.size.height
                val overlapArea = (overlap.width.coerceAtLeast(0f) * overlap.height.coerceAtLeast(0f))
                // A 100x200 card needs at least 10,000 px² of overlap. Keys with no matching item
                // are dropped.
                if (totalArea <= 0f || overlapArea < totalArea * 0.5f) null else scope.getItemsByKey()[key]
            }
            // Runs on every tick, even when tracking is off.
            scope.getTabTracker().trackImpressions(visible, SystemClock.elapsedRealtime(), shouldTrack)
            wasSelfProfile = acc
            delay(200L)
        }
    }

    DisposableEffect(scope, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                scope.getTabTracker().trackImpressions(emptyList(), SystemClock.elapsedRealtime(), false)
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Drops stored coordinates so a later scope does not read detached layouts.
            scope.getCache().clear()
        }
    }
    CompositionLocalProvider(LocalMineScope provides scope) { content(scope) }
}

@Composable
fun Modifier.mineTrackedCard(tab: String, id: String): Modifier {
    val scope = LocalMineScope.current ?: return this
    // Must match the keys used by getItemsByKey for the card to be counted.
    val key = "$tab:$id"
    // Removes the entry when the card leaves composition or its key changes.
    DisposableEffect(scope, key) { onDispose { scope.getCache().remove(key) } }
    return this.onGloballyPositioned { c -> scope.getCache()[key] = c }
}

/**
 * Derives the member tier from whether an expiry is set, purchase permission and plan name, and
 * sends the credits as an empty string when they are null.
 */
internal fun logBillingEvent(billing: SubscriptionHubViewModel, action: String, target: String) {
    ProfileEvents.logProfileAction(
        action = action,
        targetPage = target,
        memberState = ProfileEvents.membershipTier(billing.expiresAtMillis != null, billing.isPurchaseAllowed, billing.planName),
        pointBalance = billing.displayCredits?.toString().orEmpty(),
    )
}
