/*
 * Data class, so equality and hashing cover identity, both positions and the optional image.
 */
package app.profile2

import app.image.RemoteImage

internal data class MineScrollItem(
    val identity: String,
    val lazyIndex: Int,
    val image: RemoteImage?,
    val column: Int,
)
