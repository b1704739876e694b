/*
 * Events for the credits screen. Each one is a singleton object, except SelectDirection, which
 * carries a CreditType.
 */
package billing2

import app.billing2.CreditType

sealed interface CreditsEvent {
    data object Load : CreditsEvent
    data object IncomeChanged : CreditsEvent
    data object RefreshSelected : CreditsEvent
    data object RetrySelected : CreditsEvent
    data object LoadMore : CreditsEvent
    data object ReconcileOnOpen : CreditsEvent
    data class SelectDirection(val direction: CreditType) : CreditsEvent
}
