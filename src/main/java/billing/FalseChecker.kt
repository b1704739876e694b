package billing

/** 恒返回 false 的默认实现。 */
internal object FalseChecker : PlaybackReadyProbe {
    /**
     * Returns at once without suspending, so callers always get false.
     */
    override suspend fun isPlaybackReady(): Boolean = false
}
