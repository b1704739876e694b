package community

import kotlinx.serialization.Serializable

/**
 * Missing flags decode as false: not published and not visible.
 */
@Serializable
internal data class PublishDto(
    val published: Boolean = false,
    val visible: Boolean = false,
) {
    fun toModel(): PublishResult = PublishResult(published, visible)
}
