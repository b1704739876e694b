package billing

/**
 * Reconciles store purchases that did not finish with the server (the billing reconciler, see
 * [GoogleBillingReconciler]).
 */
interface PlaylistSongsPage {
    suspend fun reconcile(): ReconcileSummary
}
