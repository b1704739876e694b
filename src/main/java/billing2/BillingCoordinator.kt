package billing2

import app.logging.BillingLoggers
import app.logging.Logger
import kotlinx.coroutines.sync.Mutex

/**
 * [CreditsDetailActions] 与 [ReconciliationController] 的组合封装。
 *
 * 对外暴露:
 * - [billingController]
 * - [reconciliationController]
 */
class BillingCoordinator(
    val billingController: CreditsDetailActions,
    val reconciliationController: ReconciliationController,
    private val closeBillingController: () -> Unit = billingController::pauseUpdates,
    private val closeReconciliationController: () -> Unit = reconciliationController::onCleared,
    private val logger: Logger = BillingLoggers.defaultLogger()
) {
    /**
     * The close lambdas default to pauseUpdates and onCleared, so omitting them keeps the
     * controllers' own teardown.
     */
    private val mutex = Mutex()

    private companion object
}
