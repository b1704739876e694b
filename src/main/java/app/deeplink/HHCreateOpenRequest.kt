/*
 * Carries the create-page fields after CreateRouteParser has validated and normalized them.
 */
package app.deeplink

data class HHCreateOpenRequest(
    val prompt: String,
    val sourceSongId: String?,
    val templateId: String?,
    val creationEntry: String?,
    val generationSource: String,
)
