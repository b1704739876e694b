package app.billing2

/** 支付下单结果：内购单号与支付链接。 */
data class AppPaymentOrder(
        val inAppPurchaseNo: String,
        val appPaymentUrl: String,
)
