package content.convert

import io.ktor.http.ContentType
import io.ktor.serialization.ContentConverter

/**
 * Registry of [ContentConverter] instances by content type.
 */
public interface ConverterRegistry {
    /**
     * Registers [renderer] for [contentType].
     */
    public fun register(
        contentType: ContentType,
        renderer: ContentConverter,
        handler: ContentConverter.() -> Unit = {},
    )
}
