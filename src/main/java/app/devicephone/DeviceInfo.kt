/*
 * Device and app description, constructible only inside this module and summarized as slash-joined
 * fields.
 */
package app.devicephone

data class DeviceInfo internal constructor(
    val deviceId: String,
    val deviceType: String,
    val deviceModel: String,
    private val osVersion: String,
    val appVersion: String,
) {
    /**
     * deviceId is left out of the summary.
     */
    fun toSummary(): String = "$deviceType/$deviceModel/$osVersion/$appVersion"
}
