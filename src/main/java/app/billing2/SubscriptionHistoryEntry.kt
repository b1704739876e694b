package app.billing2

/** 订阅历史条目；cancellable 表示该订阅是否可取消。 */
data class SubscriptionHistoryEntry(
        val id: Long,
        val planCode: String,
        val planName: String,
        val tier: String,
        val durationType: String,
        val startTime: Long,
        val endTime: Long,
        val nextPeriodInAppPurchaseTime: Long,
        val status: String,
        val cancellable: Boolean,
)
