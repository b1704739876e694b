/*
 * Builds OrderManagementActions wrapping a CreditsDetailViewModel over a BillingRepositoryImpl
 * built from the service.
 */
package billing2

import billing.BillingRepositoryImpl
import billing.PurchaseService

class ViewModelFactory {
    fun createViewModel(repository: PurchaseService): OrderManagementActions {
        return OrderManagementActions(
            CreditsDetailViewModel(BillingRepositoryImpl(repository))
        )
    }
}
