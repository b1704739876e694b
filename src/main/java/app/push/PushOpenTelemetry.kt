/*
 * Holds the values parseOpenTelemetry derives when a push notification is opened.
 */
package app.push

internal data class PushOpenTelemetry(
    val source: String,
    val pushId: String,
    val campaignId: String,
    val targetPage: String,
    val result: String,
    val diagnosticFields: String
)
