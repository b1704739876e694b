package billing

import kotlinx.serialization.Serializable

/** The Google eligibility check's request: the plan and the purchase tokens the store already owns. */
@Serializable
internal data class GoogleCheckPurchaseBody(
    val planCode: String,
    val ownedPurchaseTokenList: List<String> = emptyList(),
)
