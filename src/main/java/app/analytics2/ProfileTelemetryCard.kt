/*
 * Holds the content identity for profile telemetry. toParams fills c1 to c5, with position as
 * decimal text, and cardKey joins list type, content type and id with colons.
 */
package app.analytics2

/** 个人页上报使用的内容身份。 */
data class ProfileTelemetryCard(
    val contentType: String,
    val contentId: String,
    val generationId: String,
    val position: Int,
    val listType: String,
) {
    fun toParams(): Map<String, String?> = mapOf(
        "c1" to contentType,
        "c2" to contentId,
        "c3" to generationId,
        "c4" to position.toString(),
        "c5" to listType,
    )

    fun cardKey(): String = "$listType:$contentType:$contentId"
}
