/*
 * Holds an activity's name, enable flag and optional app links for kotlinx.serialization decoding.
 */
package feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys still decode.
 */
@Serializable
@SerialName("com.example.music.feed.ActivityView")
data class ActivityView(
    val activityName: String = "",
    val appEnabled: Boolean = false,
    val appUrl: String? = null,
    val appCoverUrl: String? = null,
)
