/*
 * Wraps order statuses; a missing "orders" key decodes to an empty list.
 */
package billing

import kotlinx.serialization.Serializable

@Serializable
internal data class OrderListDto(val orders: List<InAppPurchaseOrderStatusDto> = emptyList())
