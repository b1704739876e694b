package billing

import app.billing2.GooglePurchaseCheck
import app.billing2.GooglePurchaseConfirmation
import app.share.result.Result2

/** The server side of a Google Play purchase: the eligibility check before it, the confirmation after. */
interface CoroutineScopes {
    /** Asks whether [planCode] can be bought, given the purchase tokens the store already owns. */
    suspend fun checkPurchase(
        planCode: String,
        ownedPurchaseTokens: List<String>,
    ): Result2<GooglePurchaseCheck>

    /**
     * Hands the store's purchase token to the server, which verifies it and grants the plan. A
     * null plan code or order number is left out of the request.
     */
    suspend fun confirmPurchase(
        planCode: String?,
        inAppPurchaseNo: String?,
        purchaseToken: String,
    ): Result2<GooglePurchaseConfirmation>
}
