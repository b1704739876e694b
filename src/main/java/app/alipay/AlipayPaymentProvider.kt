/*
 * Implements the billing service for Alipay, where only payment does any work. Product, purchase
 * and history queries return empty successes, and acknowledgement always succeeds. A caller must
 * bind an Activity first. pay then reads that Activity through a weak reference and extracts the
 * order string from the order's channel content. It runs the blocking SDK call on the IO
 * dispatcher and maps the returned status map into a PayResult.
 */
package app.alipay

import android.app.Activity
import android.util.Log
import app.billing.BillingService
import app.billing.PayResult
import app.billing2.ProductInfo
import app.billing2.PurchaseChannel
import app.billing2.PurchaseOrder
import app.billing2.PurchaseReceipt
import app.log.Logger
import app.share.result.Result2
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Alipay `inAppPurchase` — mainland payment-only provider.
 *
 * Only [pay] is implemented; all other entitlement reads return empty results.
 */
class AlipayPaymentProvider : BillingService {

    /**
     * Held weakly so this provider does not keep a destroyed Activity from being collected; null
     * until bindActivity receives a non-null Activity.
     */
    private var activityRef: java.lang.ref.WeakReference<Activity>? = null

    override fun bindActivity(activity: Activity?) {
        // Passing null clears the binding, after which pay fails with alipay.no_activity.
        activityRef = if (activity == null) null
        else java.lang.ref.WeakReference(activity)
    }

    override fun isAvailable(): Boolean = true

    override suspend fun queryProducts(ids: List<String>): Result2<List<ProductInfo>> =
        Result2.Success(emptyList())

    override suspend fun queryPurchases(): Result2<List<PurchaseReceipt>> =
        Result2.Success(emptyList())

    override suspend fun queryHistory(): Result2<List<PurchaseReceipt>> =
        Result2.Success(emptyList())

    /**
     * Checks run in order: a missing Activity fails first, then an unusable order string, and only
     * then is the SDK called.
     */
    override suspend fun pay(order: PurchaseOrder): PayResult {
        val activity = activityRef?.get()
            ?: return PayResult.PayFailed(
                "alipay.no_activity",
                "No foreground Activity bound for Alipay",
            )
        val orderStr = parseOrderString(order.channelContent)
            ?: return PayResult.PayFailed(
                "alipay.invalid_payload",
                "Alipay appPaymentUrl does not contain a valid orderStr",
            )
        // The Alipay SDK call blocks, so it runs off the caller's dispatcher.
        val result = withContext(Dispatchers.IO) {
            // runCatching inside withContext turns an SDK exception into a failed Result, which
            // getOrElse logs and maps to alipay.exception, using the throwable's message or a
            // default text.
            runCatching {
                val task = PayTask(activity)
                task.payV2(orderStr, true)
            }
        }.getOrElse { throwable ->
            Log.e("AlipayPayment", "payV2 threw", throwable)
            return PayResult.PayFailed(
                "alipay.exception",
                throwable.message ?: "Alipay SDK error",
            )
        }
        return parsePayResult(result, order)
    }

    override suspend fun acknowledgePurchase(receipt: PurchaseReceipt): Result2<Unit> =
        Result2.Success(Unit)

    override fun clearAccountContext() {
        Logger.d("AlipayPayment", "clearAccountContext")
    }

    private fun parsePayResult(
        map: Map<String, String>,
        order: PurchaseOrder,
    ): PayResult {
        val resultStatus = map["resultStatus"]
        // orEmpty turns missing keys into empty strings so the ifBlank fallbacks below apply.
        val result = map["result"].orEmpty()
        val memo = map["memo"].orEmpty()
        Log.i("AlipayPayment", "payV2 resultStatus=$resultStatus memo=$memo")
        // Status 9000 gives a receipt whose raw value is the result string, or 9000 itself if that
        // is blank. 6001 means cancelled. Any other status becomes a failure with that status as
        // its code, or alipay.unknown if the status is absent. For example, resultStatus 4000 with
        // an empty memo gives PayFailed("4000", "Alipay inAppPurchase failed").
        return when (resultStatus) {
            "9000" ->
                PayResult.PaySucceeded(
                    PurchaseReceipt(
                        channel = PurchaseChannel.Alipay,
                        rawValue = result.ifBlank { resultStatus },
                        orderId = order.orderId,
                    ),
                )
            "6001" -> PayResult.PayCancelled
            else ->
                PayResult.PayFailed(
                    code = resultStatus ?: "alipay.unknown",
                    message = memo.ifBlank { "Alipay inAppPurchase failed" },
                )
        }
    }
}
