/*
 * Serializable payment order whose two fields default to empty strings when absent and are copied
 * one-to-one into the domain AppPaymentOrder.
 */
package billing

import app.billing2.AppPaymentOrder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.billing.data.AppPaymentOrderDto")
data class AppPaymentOrderDto(
    val inAppPurchaseNo: String = "",
    val appPaymentUrl: String = ""
) {
    fun toDomain(): AppPaymentOrder = AppPaymentOrder(
        inAppPurchaseNo = inAppPurchaseNo,
        appPaymentUrl = appPaymentUrl
    )
}
