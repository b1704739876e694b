package app.profile2

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.analytics2.PaymentEvents
import app.download.isAppleStore
import app.download.openSubscriptionManagement
import app.profile.ui.AppSubscriptionsScreen
import app.resources.ResourceIds

/**
 * Holds the shell, the context and a shared boolean flag so the header screen can be invoked like
 * a function.
 */
internal class ShellHeaderLambda(
    private val appShell: AppShell,
    private val context: Context,
    private val state: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        AppSubscriptionsScreen(
            sessionHandler = appShell.sessionHandler,
            name = appShell.userStore.name,
            avatarUrl = appShell.userStore.avatarUrl,
            tier = appShell.userStore.tier,
            stateReference = ShellStateReference(appShell.incomeStore),
            sessionReference = ShellSessionReference(appShell.sessionHandler),
            queueReference = ShellQueueReference(appShell.replayStore.cacheManager),
            onSubscriptionAction = { handleSubscriptionAction(appShell, context) },
            onPlanSelect = { showSheet(context, appShell, state) },
            playerReference = ShellPlayerReference(appShell.replayStore),
            navReference = ShellNavReference(appShell),
            modifier = Modifier.fillMaxSize(),
        )
    }

    private fun handleSubscriptionAction(
        appShell: AppShell,
        context: Context,
    ) {
        // Plans that isAppleStore accepts go to the store's subscription management page; every
        // other plan starts a subscription through replayStore.
        if (isAppleStore(appShell.sessionHandler.planName)) {
            val opened = openSubscriptionManagement(context)
            // Logged whether or not the page opened; result carries the outcome, while plan and
            // error are sent empty.
            PaymentEvents.logSubscriptionAction(
                action = "cancel_renewal",
                store = appShell.sessionHandler.brand,
                plan = "",
                result = opened,
                error = "",
                managementTarget = "subscription_management",
            )
            // Only a failed open gives feedback here; a successful open shows nothing in-app.
            if (!opened) {
                appShell.showToast(appShell.getStringResource(ResourceIds.subscriptionManagementOpenFailed))
            }
        } else {
            appShell.replayStore.startSubscription(
                store = appShell.sessionHandler.brand,
                plan = appShell.sessionHandler.quantity,
            )
        }
    }

    private fun showSheet(
        context: Context,
        appShell: AppShell,
        state: MutableState<Boolean>,
    ) {
        // Plan selection only sets the shared flag to true; context and appShell are not used.
        state.setDismissed(true)
    }
}
