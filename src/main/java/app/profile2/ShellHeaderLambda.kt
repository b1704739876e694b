/*
 * Shows a full-screen subscriptions page, passing AppShell's session, store and toast members
 * straight through as callbacks. The contact action sets the shared Boolean state to true, and
 * cancelling depends on the current plan name. For plans isAppleStore accepts, the store's
 * subscription page is opened, the result is logged, and a toast appears on failure; for other
 * plans, renewal is cancelled through replayStore.
 */
package app.profile2

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.AppServices
import app.analytics2.PaymentEvents
import app.devicephone.SessionState
import app.download.isAppleStore
import app.download.openSubscriptionManagement
import app.profile.ui.AppSubscriptionsScreen
import app.resources.DrawableIds
import app.resources.ResourceIds

internal class ShellHeaderLambda(
    private val appShell: AppShell,
    private val context: Context,
    private val state: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // userEmail is the session loginId only while the auth session state is
        // SessionState.Granted; in any other state it is null.
        AppSubscriptionsScreen(
            billing = appShell.sessionHandler,
            displayName = appShell.userStore.nickname,
            userEmail = (AppServices.instance.authRepository.sessionState.value as? SessionState.Granted)?.session?.loginId,
            avatarRes = DrawableIds.avatar_default,
            onCreditsManagement = appShell.incomeStore::activate,
            onCreditsPurchase = appShell.sessionHandler::showCredits,
            onManageSubscription = { appShell.replayStore.cacheManager.start() },
            onCancelSubscription = { handleSubscriptionAction(appShell, context) },
            onContact = { showSheet(context, appShell, state) },
            onAgreementOpen = { url, title -> appShell.replayStore.setWebPage(url, title) },
            toast = appShell::showToast,
            modifier = Modifier.fillMaxSize(),
        )
    }

    private fun handleSubscriptionAction(
        appShell: AppShell,
        context: Context,
    ) {
        // Plans that isAppleStore accepts go to the store's subscription management page; every
        // other plan has its renewal cancelled through replayStore.
        if (isAppleStore(appShell.sessionHandler.planName)) {
            val opened = openSubscriptionManagement(context)
            // The event is logged on both outcomes, with success copying opened and with empty
            // targetPlan and inAppPurchaseNo.
            PaymentEvents.logSubscriptionAction(
                action = "cancel_renewal",
                currentPlan = appShell.sessionHandler.brand,
                targetPlan = "",
                success = opened,
                inAppPurchaseNo = "",
                pageName = "subscription_management",
            )
            // The failure toast text is resolved from a string resource at the moment it is shown.
            if (!opened) {
                appShell.showToast(appShell.getStringResource(ResourceIds.subscriptionManagementOpenFailed))
            }
        } else {
            // Passes the session's brand as the current plan and sessionHandler.quantity as the
            // expiry time in milliseconds.
            appShell.replayStore.cancelRenewal(
                currentPlan = appShell.sessionHandler.brand,
                expiresAtMs = appShell.sessionHandler.quantity,
            )
        }
    }

    private fun showSheet(
        context: Context,
        appShell: AppShell,
        state: MutableState<Boolean>,
    ) {
        // The contact action only sets the shared flag to true; context and appShell are not used.
        state.value = true
    }
}
