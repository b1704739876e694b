package app.analytics

/** 启动归因：来源、来源歌曲 id、分享 id，均可空。 */
data class LaunchAttribution(
    val launchSource: String? = null,
    val sourceSongId: String? = null,
    val shareId: String? = null,
)
