package app.network3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Cursor-paginated page response. */
@Serializable
@SerialName("com.fenridor.music.network.CursorPage")
public data class CursorPage<T>(
    val items: List<T> = emptyList(),
    val nextCursor: String? = null,
)
