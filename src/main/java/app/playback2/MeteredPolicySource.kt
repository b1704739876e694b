package app.playback2

/**
 * Reports the current network class; read anew on every call.
 */
fun interface MeteredPolicySource {
    fun current(): MeteredPolicy
}
