package content.convert

import http.MediaType

/**
 * Registry of [Renderer] instances by content type.
 */
public interface ConverterRegistry {
    /**
     * Registers [renderer] for [contentType].
     */
    public fun register(
        contentType: MediaType,
        renderer: Renderer,
        handler: Renderer.() -> Unit = {},
    )
}
