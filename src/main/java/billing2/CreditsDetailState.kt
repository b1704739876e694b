/*
 * Holds the credits screen state: an optional overview with its loading and error fields, one tab
 * state per CreditType, and the selected direction.
 */
package billing2

import app.billing2.CreditType
import app.billing2.CreditsOverview
import app.share.result.DisplayError

data class CreditsDetailState(
    val overview: CreditsOverview? = null,
    val selectedDirection: CreditType = CreditType.ALL,
    val all: CreditsDetailTabState = CreditsDetailTabState(),
    val expense: CreditsDetailTabState = CreditsDetailTabState(),
    val income: CreditsDetailTabState = CreditsDetailTabState(),
    val isOverviewLoading: Boolean = false,
    val overviewError: DisplayError? = null,
) {
    /**
     * It is resolved on each read, so it always follows selectedDirection.
     */
    val selectedState: CreditsDetailTabState
        get() = stateFor(selectedDirection)

    fun stateFor(direction: CreditType): CreditsDetailTabState = when (direction) {
        CreditType.ALL -> all
        CreditType.EXPENSE -> expense
        CreditType.INCOME -> income
    }

    /**
     * Returns a copy in which only the given direction's tab is replaced by transform's result.
     * The other two tabs and the selection stay unchanged.
     */
    fun updateDirection(
        direction: CreditType,
        transform: (CreditsDetailTabState) -> CreditsDetailTabState,
    ): CreditsDetailState = when (direction) {
        CreditType.ALL -> copy(all = transform(all))
        CreditType.EXPENSE -> copy(expense = transform(expense))
        CreditType.INCOME -> copy(income = transform(income))
    }
}
