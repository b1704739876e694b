package billing2

import app.billing2.Purchase
import app.billing2.SubscriptionStatus

/**
 * 把 [SubscriptionStatus.RUNNING] 的订阅项排到列表首位，其余项保持原有相对顺序。
 */
class RunningFirstComparator : Comparator<Purchase> {
    /**
     * 规则：
     * - 非订阅项（credits 项）视为非 Running，排到 Running 项之后。
     * - 若 [a] 和 [b] 的 Running 状态相同（都是 Running 或都非 Running），返回 0，保持原有相对顺序。
     */
    override fun compare(a: Purchase, b: Purchase): Int {
        val aRunning = (a as? Purchase.Subscription)?.status == SubscriptionStatus.RUNNING
        val bRunning = (b as? Purchase.Subscription)?.status == SubscriptionStatus.RUNNING
        // Since true sorts above false, a running a gives a negative result and is placed before
        // b.
        return bRunning.compareTo(aRunning)
    }
}
