package billing

import kotlinx.serialization.Serializable

/**
 * The credits API's response envelope (success / errorCode / errorMsg / data). An absent success flag
 * decodes as false, and an omitted data stays null.
 */
@Serializable
internal data class CreditsEnvelope<T>(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: T? = null,
)
