package billing2

import billing.PlaylistSongsPage
import billing.ReconcileSummary

/**
 * The reconciler of channels without store-side purchases to reconcile: every run reports
 * nothing reconciled.
 */
object DialogHost : PlaylistSongsPage {
    override suspend fun reconcile(): ReconcileSummary = ReconcileSummary()
}
