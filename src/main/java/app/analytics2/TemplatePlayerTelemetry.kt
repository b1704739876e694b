/*
 * Pairs a song id with a template id in one immutable value that compares by content.
 */
package app.analytics2

data class TemplatePlayerTelemetry(
    val songId: String,
    val templateId: String,
)
