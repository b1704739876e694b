/*
 * Assembles a BillingCoordinator from a CreditsDetailActions store and a ReconciliationController.
 * createStore builds a GoogleBillingReconciler and forwards account activation, logout and manual
 * retry to its setUserId, clearUser and clearPending, while createStoreWithDefaults uses
 * DialogHost with empty callbacks. Both paths end in assembleStore, which creates the controller
 * before the store and links them through a one-slot array, so reconciled summaries reach the
 * store's selectSummary.
 */
package billing2

import app.billing.BillingImpl
import app.logging.BillingLoggers
import app.logging.Logger
import billing.CoroutineScopes
import billing.GoogleBillingReconciler
import billing.GooglePurchaseContextStore
import billing.PlaybackReadyProbe
import billing.PlaylistSongsPage
import billing.PurchaseService
import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers

/**
 * Builds billing coordinators, either with Google Play reconciliation or with the [DialogHost]
 * reconciler.
 */
class BillingStoreFactory {
    /**
     * The method references are bound to this one reconciler instance, so account and retry events
     * act on the same object the controller reconciles with; flavor, contextStore, googlePayApi
     * and sessionRefresher are used only to build it.
     */
    fun createStore(
        googlePayApi: CoroutineScopes,
        inAppPurchase: BillingImpl,
        repository: PurchaseService,
        contextStore: GooglePurchaseContextStore,
        sessionRefresher: PlaybackReadyProbe,
        flavor: String,
        dispatchers: CoroutineDispatchers = DefaultDispatchers,
        logger: Logger = BillingLoggers.defaultLogger(),
    ): BillingCoordinator =
        GoogleBillingReconciler(
            googlePayApi = googlePayApi,
            inAppPurchase = inAppPurchase,
            repository = repository,
            contextStore = contextStore,
            sessionRefresher = sessionRefresher,
            logger = logger,
            flavor = flavor,
        )
            .let { reconciler ->
                assembleStore(
                    repository = repository,
                    inAppPurchase = inAppPurchase,
                    reconciler = reconciler,
                    dispatchers = dispatchers,
                    logger = logger,
                    onAccountActivated = reconciler::setUserId,
                    onAccountLoggedOut = reconciler::clearUser,
                    onManualRetry = reconciler::clearPending,
                )
            }

    /**
     * DialogHost is passed as the reconciler and the three callbacks do nothing, so account and
     * retry events are forwarded nowhere from this factory.
     */
    fun createStoreWithDefaults(
        inAppPurchase: BillingImpl,
        repository: PurchaseService,
        dispatchers: CoroutineDispatchers = DefaultDispatchers,
        logger: Logger = BillingLoggers.defaultLogger(),
    ): BillingCoordinator = assembleStore(
        repository = repository,
        inAppPurchase = inAppPurchase,
        reconciler = DialogHost,
        dispatchers = dispatchers,
        logger = logger,
        onAccountActivated = {},
        onAccountLoggedOut = {},
        onManualRetry = {},
    )

    /**
     * The controller gets only dispatchers.default, while the store's SubscriptionManager receives
     * the whole dispatchers object.
     */
    private fun assembleStore(
        repository: PurchaseService,
        inAppPurchase: BillingImpl,
        reconciler: PlaylistSongsPage,
        dispatchers: CoroutineDispatchers,
        logger: Logger,
        onAccountActivated: (String) -> Unit,
        onAccountLoggedOut: () -> Unit,
        onManualRetry: () -> Unit,
    ): BillingCoordinator {
        // Lets the controller reach the store, which is created after it.
        val controllerRef = arrayOfNulls<CreditsDetailActions>(1)
        // The controller is created first. Until controllerRef[0] is set, the safe call silently
        // drops any summary activation.
        val controller = ReconciliationController(
            reconciler = reconciler,
            inAppPurchase = inAppPurchase,
            dispatcher = dispatchers.default,
            logger = logger,
            onReconciled = { summary -> controllerRef[0]?.selectSummary(summary) },
            onAccountActivated = onAccountActivated,
            onAccountLoggedOut = onAccountLoggedOut,
            onManualRetry = onManualRetry,
        )

        val store = CreditsDetailActions(
            viewModel = SubscriptionManager(repository, dispatchers),
            navigator = null,
        )
        // From here on onReconciled forwards to this store, which is also returned as the
        // coordinator's billingController, so one object receives both direct calls and reconciled
        // summaries.
        controllerRef[0] = store
        return BillingCoordinator(
            billingController = store,
            reconciliationController = controller,
            logger = logger,
        )
    }
}
