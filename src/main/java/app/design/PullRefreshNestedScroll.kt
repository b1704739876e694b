package app.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Nested scroll connection that routes user drags and flings to a
 * [PullRefreshState], calling [onRefresh] on release.
 */
class PullRefreshNestedScroll(
    private val state: PullRefreshState,
    private val onRefresh: () -> Unit,
) : NestedScrollConnection {
    // Downward drag left over by the children: hand it to the pull.
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Only direct user drags move the pull; flings and other nested-scroll sources pass
        // through untouched.
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        if (available.y <= 0f) return Offset.Zero
        // Only the vertical amount that dispatchPull reports is consumed; any horizontal scroll
        // goes back to the children.
        return Offset(0f, state.dispatchPull(available.y))
    }

    // Upward while pulled: shrink the pull before the children scroll.
    // Downward: only intercept when already pulled, active, refreshing or disabled.
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        return when {
            // Upward scroll is taken only while the header is pulled out, so the list scrolls
            // normally once the offset is zero.
            available.y < 0f && state.offset > 0f ->
                Offset(0f, state.dispatchPull(available.y))
            available.y > 0f &&
                (state.offset > 0f || state.isScrollActive ||
                    state.isRefreshing || state.isDisabled) ->
                Offset(0f, state.dispatchPull(available.y))
            else -> Offset.Zero
        }
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // Checked before onRelease, which may reset the offset. If the pull was engaged, the whole
        // velocity is consumed so the children don't fling.
        val tracked = state.offset > 0f || state.isRefreshing
        state.onRelease(onRefresh)
        return if (tracked || state.offset > 0f || state.isRefreshing) available else Velocity.Zero
    }
}
