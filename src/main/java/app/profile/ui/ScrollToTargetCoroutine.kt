/*
 * Jumps a pager straight to the page whose index is the tier's ordinal.
 */
package app.profile.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToTargetCoroutine(
    state: PagerState,
    target: MembershipTier,
) {
    state.scrollToPage(target.ordinal)
}
