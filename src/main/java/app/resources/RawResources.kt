package app.resources

/**
 * Raw resource ids by name.
 */
object RawResources {
    @JvmField val introVideo: Int = R.raw.intro_video
    @JvmField val GENERATING_MOTION: Int = R.raw.generating_motion
}
