/*
 * Drives reconciliation for the logged-in user through one coroutine loop that consumes signals
 * from a conflated channel. Transaction changes, foreground entry and login send a signal through
 * requestReconcile, which first restarts the loop if it is not running. A login with a different
 * user cancels the old loop, clears the purchase adapter's account context and drains stale
 * signals. It then starts a loop that waits for the old loop and any pending logout before calling
 * onAccountActivated. Logout cancels the loop and, if a user was set, calls onAccountLoggedOut
 * once earlier jobs finish. onCleared closes the channel and cancels the scope, ending every job.
 */
package billing2

import app.logging.Logger
import app.logging.Logger.DiagnosticLogs
import app.billing.BillingImpl
import billing.PlaylistSongsPage
import billing.ReconcileSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Lifecycle-scoped driver for [PlaylistSongsPage] 的运行时补偿流程。
 *
 * ### 职责
 * - 响应交易变化 / 生命周期信号
 * - 管理 "会话建立 / 注销 / 回前台" 启动的补偿任务
 * - 切换会话时复位 [BillingImpl] 状态
 * - 每次补偿完成后通过 [onReconciled] 回调结果
 *
 * @property reconciler 补偿执行者
 * @property inAppPurchase 内购适配层句柄（用于状态复位）
 * @property dispatcher 协程调度（为空时使用 [Dispatchers.Default]）
 * @property logger 日志入口
 * @property onReconciled 每次补偿完成回调
 * @property onAccountActivated 账号会话建立钩子
 * @property onAccountLoggedOut 注销钩子
 * @property onManualRetry 手动重试钩子
 */
class ReconciliationController(
    private val reconciler: PlaylistSongsPage,
    private val inAppPurchase: BillingImpl,
    dispatcher: CoroutineDispatcher?,
    private val logger: Logger,
    private val onReconciled: (ReconcileSummary) -> Unit,
    private val onAccountActivated: (String) -> Unit,
    private val onAccountLoggedOut: () -> Unit,
    private val onManualRetry: () -> Unit
) {
    /**
     * SupervisorJob stops one failed child from cancelling the scope and its sibling jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + (dispatcher ?: Dispatchers.Default))
    /**
     * CONFLATED keeps at most one pending signal, so many triggers during a running pass cause
     * only one further pass.
     */
    private val transactionChannel = Channel<Unit>(Channel.CONFLATED)
    private var activeJob: Job? = null
    private var logoutJob: Job? = null
    /**
     * Stored trimmed; null means logged out, and every queued reconcile is skipped while it is
     * null.
     */
    private var loggedInUserId: String? = null

    /** 生命周期销毁，关闭通道并取消全部补偿任务。 */
    fun onCleared() {
        DiagnosticLogs.log(logger, TAG_ROOT, "onCleared")
        logoutJob = null
        transactionChannel.close()
        // Cancelling the scope also cancels the logout job whose reference was dropped above.
        scope.cancel()
    }

    fun onTransactionsChanged() {
        DiagnosticLogs.log(logger, TAG_ROOT, "onTransactionsChanged")
        requestReconcile()
    }

    /** App 回前台且存在用户态时，主动补一轮补偿。 */
    fun onWillEnterForeground() {
        DiagnosticLogs.log(logger, TAG_ROOT, "onWillEnterForeground")
        requestReconcile()
    }

    /** 用户登录完成时触发，确认补偿作用域已绑定。 */
    fun onLoggedIn(userId: String) {
        DiagnosticLogs.log(logger, TAG_ROOT, "onLoggedIn")
        // Trimming makes " u1 " and "u1" the same user; a blank id returns with no state change.
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return

        if (loggedInUserId != normalizedUserId) {
            val previousJob = activeJob
            // Captured before being cleared so the new loop can still wait for the pending logout
            // callback.
            val previousLogoutJob = logoutJob
            previousJob?.cancel()
            logoutJob = null
            inAppPurchase.clearAccountContext()
            loggedInUserId = normalizedUserId
            // Discards signals queued for the previous user; the requestReconcile call below
            // queues a fresh one.
            drainChannel()
            activeJob =
                launchReconcile(
                    previous = previousJob,
                    logout = previousLogoutJob
                ) {
                    onAccountActivated(normalizedUserId)
                }
        } else if (activeJob?.isActive != true) {
            // Same user but the loop has ended, so it restarts without waiting on earlier jobs.
            activeJob = launchReconcile(null, null)
        }
        requestReconcile()
    }

    /**
     * 用户退出登录时：取消当前补偿任务、复位 [BillingImpl] 状态，
     * 并在前序任务结束后回调 [onAccountLoggedOut]。
     */
    fun onLoggedOut() {
        DiagnosticLogs.log(logger, TAG_ROOT, "onLoggedOut")
        val previousJob = activeJob
        val previousLogoutJob = logoutJob
        previousJob?.cancel()
        activeJob = null
        drainChannel()
        // Only the first of repeated logouts clears the context and schedules onAccountLoggedOut.
        val hadActiveAccount = loggedInUserId != null
        if (hadActiveAccount) {
            inAppPurchase.clearAccountContext()
        }
        loggedInUserId = null
        if (hadActiveAccount) {
            logoutJob =
                scope.launch {
                    // Waiting here makes the callback run only after any in-flight reconcile and
                    // earlier logout have finished.
                    previousJob?.cancelAndJoin()
                    previousLogoutJob?.join()
                    onAccountLoggedOut()
                }
        }
    }

    /**
     * Runs on the caller's coroutine, bypassing the channel and the login check; errors come back
     * as a failure result.
     */
    suspend fun reconcileNow(): Result<ReconcileSummary> {
        DiagnosticLogs.log(logger, TAG_ROOT, "reconcileNow")
        onManualRetry()
        return reconcileAndReport()
    }

    /**
     * 发起补偿请求。
     *
     * - 未登录时忽略。
     * - 若当前无活动 Job：先启动补偿循环。
     * - 随后向 [transactionChannel] 投放更新信号，由 Job 内层循环消费。
     */
    private fun requestReconcile() {
        if (loggedInUserId == null) return
        // The isActive check alone also covers null, so a finished or cancelled loop is restarted
        // here.
        if (activeJob == null || activeJob?.isActive != true) {
            activeJob = launchReconcile(previous = null, logout = null)
        }
        // trySend never suspends; after onClearedEach the channel is closed and the send just
        // fails.
        transactionChannel.trySend(Unit)
    }

    private companion object {
        const val TAG_ROOT = "BillingReconcileCtl"
    }
    /**
     * 启动一轮补偿协程：
     *
     * - 取消并等待 [previous]，再等待 [logout] 结束（保证先执行完账号切换逻辑）。
     * - 随后调用 [onStart]。
     * - 主循环监听 [transactionChannel]，已登录时逐条执行补偿。
     */
    private fun launchReconcile(
        previous: Job?,
        logout: Job?,
        onStart: () -> Unit = {}
    ): Job = scope.launch {
        // Order matters: the old loop is fully stopped and the logout callback has run before
        // onStart.
        previous?.cancelAndJoin()
        logout?.join()
        onStart()
        // The loop ends only when the channel closes or the job is cancelled.
        for (ignored in transactionChannel) {
            if (loggedInUserId == null) continue
            reconcileAndReport()
        }
    }

    private suspend fun reconcileAndReport(): Result<ReconcileSummary> {
        val result =
            try {
                reconciler.reconcile()
            } catch (e: CancellationException) {
                // Rethrown so cancelAndJoin stops the job instead of it being reported as a
                // reconcile failure.
                throw e
            } catch (e: Exception) {
                DiagnosticLogs.log(logger, TAG_ROOT, "reconcile failed")
                return Result.failure(e)
            }
        // Called only on success; failures are logged and returned without notifying onReconciled.
        onReconciled(result)
        return Result.success(result)
    }

    private fun drainChannel() {
        // tryReceive fails once the channel is empty, ending the loop without suspending.
        while (transactionChannel.tryReceive().isSuccess) {
            // drain stale update signals
        }
    }
}
