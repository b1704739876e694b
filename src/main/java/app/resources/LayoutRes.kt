package app.resources

/**
 * Layout resource ids by name.
 */
object LayoutRes {
    @JvmField val splashPlayerView: Int = R.layout.splash_player_view
    @JvmField val CREATION_RESULT_GENERATING_MOTION: Int = R.layout.creation_result_generating_motion
}
