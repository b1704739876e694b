package app.profile

/**
 * The audio watermark setting of the signed-in user. The profile carries the user's choice
 * (downloadWatermark) and the time it lapses (downloadWatermarkExpireAtMs); a choice that is
 * unknown or has lapsed falls back to including the watermark.
 */
object WatermarkPolicy {
    /** How long a saved watermark choice holds before it falls back to the default. */
    private const val WATERMARK_PERIOD_MS: Long = 30L * 24 * 60 * 60 * 1000

    /** Whether downloads include the watermark for [profile] at [now]. */
    fun canDownload(profile: UserProfile?, now: Long): Boolean {
        val include = profile?.downloadWatermark ?: return true
        val expireAt = profile.downloadWatermarkExpireAtMs
        if (expireAt != null && expireAt <= now) return true
        return include
    }

    /** The downloadWatermarkExpireAt sent with a choice saved at [now]. */
    fun addWatermarkPeriod(now: Long): Long = now + WATERMARK_PERIOD_MS

    /** The downloadWatermarkExpireAt the settings screen sends with a choice saved at [now]. */
    fun requestTimestamp(now: Long): Long = addWatermarkPeriod(now)
}
