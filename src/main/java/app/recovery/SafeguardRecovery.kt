/*
 * Runs a list of recovery actions in order, timing each with the injected clock, and turns each
 * action's outcome, or any throwable it raises, into a per-action result. After the loop it builds
 * a report stamped with the start time, writes its summary to the store, then hands the report to
 * the listener. Failures in either of those last two steps are caught, so the report is still
 * returned. The clock is read once at the start, twice per action and once after the loop.
 */
package app.recovery

import config.ConfigStore
import app.safeguard.CrashListener
import app.safeguard.Logger

/**
 * 执行 [RecoveryLevel] 对应的重置梯度。
 *
 * 实现是 best-effort：任何单步失败被捕获并记入 [RecoveryReport.errorCount]，
 * 不会中断后续清理，也不会向上抛出。
 *
 * @param store 用来持久化 [RecoveryReport] 的摘要。
 * @param listener 执行完成后回调，带上报告。
 * @param log 日志入口。
 * @param clock 毫秒时钟，默认取系统时间。
 */
class SafeguardRecovery(
    private val store: ConfigStore,
    private val listener: CrashListener,
    private val log: Logger,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /** 同步依次执行 [actions]，返回汇总报告。 */
    fun execute(level: RecoveryLevel, crashCount: Int, actions: List<RecoveryAction>): RecoveryReport {
        log.info(TAG, "execute: level=${level.name} crashCount=$crashCount actions=${actions.size}")
        val startEpoch = clock()

        val actionResults = ArrayList<RecoveryActionResult>(actions.size)
        for (action in actions) {
            // Only buildPlan is timed. For example, clock readings of 1000 before and 1040 after
            // give 40 ms, even when the action threw.
            val actionStart = clock()
            var outcome: RecoveryActionOutcome
            try {
                outcome = action.buildPlan()
            } catch (t: Throwable) {
                // Recovery 必须继续推进 — 吞错后在 errors 里记下标识。
                val msg = "${action.name} threw ${t.javaClass.simpleName}"
                log.error(TAG, "action ${action.name} threw — continuing ladder", t)
                // A throwing action counts zero deletions and exactly one error, so the report's
                // errorCount grows by one for each failed action.
                outcome = RecoveryActionOutcome(deletedPathCount = 0, errors = listOf(msg))
            }
            val actionElapsed = clock() - actionStart
            val result = RecoveryActionResult(
                actionName = action.name,
                deletedPathCount = outcome.deletedPathCount,
                errors = outcome.errors,
                elapsedMillis = actionElapsed,
            )
            log.info(
                TAG,
                "action ${result.actionName}: deleted=${result.deletedPathCount} errors=${result.errors.size} elapsedMs=${result.elapsedMillis}",
            )
            actionResults.add(result)
        }

        val totalElapsed = clock() - startEpoch
        // timestampMillis reuses startEpoch, so the stored time marks when execute began, not when
        // it finished.
        val report = RecoveryReport(
            level = level,
            crashCountAtDecision = crashCount,
            actionResults = actionResults,
            totalElapsedMillis = totalElapsed,
            timestampMillis = startEpoch,
        )

        // 持久化是尽力而为 — store 出错不能中断 recovery。
        try {
            // Persisting runs before the listener is notified, so the summary is stored even if
            // onRecovery later throws.
            store.recordRecovery(report.summary())
        } catch (t: Throwable) {
            log.error(TAG, "failed to persist recovery history", t)
        }

        try {
            listener.onRecovery(report)
        } catch (t: Throwable) {
            // 监听器抛出的异常被忽略。
        }

        log.info(TAG, "execute done: ${report.summary()}")
        return report
    }

    private companion object {
        private const val TAG: String = "SafeguardRecovery"
    }
}
