package app.devicephone

/**
 * Result of LaunchSession.finish: the screen to open and why playback stopped.
 */
public data class LaunchCompletion(
    public val destination: LoginScreen,
    public val reason: PlaybackStopReason,
)
