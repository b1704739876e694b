/*
 * Serializable price snapshot in which fields absent from the input decode as zero, including the
 * ratio and timestamp.
 */
package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.create.PriceData")
internal data class PriceData(
    val price: Int = 0,
    val originalPrice: Int = 0,
    val pointDiscountRatio: Double = 0.0,
    val serverTimestamp: Long = 0,
)
