package app.billing

import android.app.Activity
import app.billing2.ProductInfo
import app.billing2.PurchaseOrder
import app.billing2.PurchaseReceipt
import app.share.result.AppError
import app.share.result.Result2

/**
 * The billing service in place until a flavor installs its provider: no payment channel is
 * available, nothing is owned, and every payment fails unpaid.
 */
object DefaultBillingImpl : BillingService {

    override fun bindActivity(activity: Activity?) = Unit

    override fun isAvailable(): Boolean = false

    override suspend fun queryProducts(ids: List<String>): Result2<List<ProductInfo>> =
        Result2.Success(emptyList())

    override suspend fun queryPurchases(): Result2<List<PurchaseReceipt>> =
        Result2.Success(emptyList())

    override suspend fun queryHistory(): Result2<List<PurchaseReceipt>> =
        Result2.Success(emptyList())

    override suspend fun pay(order: PurchaseOrder): PayResult =
        PayResult.PayFailed(UNAVAILABLE, "No payment provider installed")

    override suspend fun acknowledgePurchase(receipt: PurchaseReceipt): Result2<Unit> =
        Result2.Failure(AppError.ApiBusiness(UNAVAILABLE, "No payment provider installed"))

    override fun clearAccountContext() = Unit

    private const val UNAVAILABLE = "billing.unavailable"
}
