package app.billing

import android.app.Activity
import app.billing2.ProductInfo
import app.billing2.PurchaseOrder
import app.billing2.PurchaseReceipt
import app.share.result.Result2

/**
 * A payment provider (Alipay, a store). Installed with [BillingBridge.installImpl] and reached
 * through [BillingServiceHolder].
 */
interface BillingService {

    /** Binds the foreground Activity a payment needs; null unbinds it. */
    fun bindActivity(activity: Activity?)

    fun isAvailable(): Boolean

    suspend fun queryProducts(ids: List<String>): Result2<List<ProductInfo>>

    suspend fun queryPurchases(): Result2<List<PurchaseReceipt>>

    suspend fun queryHistory(): Result2<List<PurchaseReceipt>>

    suspend fun pay(order: PurchaseOrder): PayResult

    suspend fun acknowledgePurchase(receipt: PurchaseReceipt): Result2<Unit>

    fun clearAccountContext()
}

/** The billing service as the repositories name it. */
typealias BillingImpl = BillingService
