/*
 * Tracks at most one active share request and makes sure its listener gets a single terminal
 * callback. register replaces any earlier request, dismissing it, and issues a token; claimLaunch
 * marks that token as launched once; launchClaimed runs the launch only for a claimed token that
 * is still current. complete, cancel and fail match by request id, and failClaimed matches by
 * claim; each clears the slot and then notifies. All state sits behind one lock, and listener
 * callbacks run after it is released, except the launch lambda.
 */
package app.share

import app.share.api.ShareErrorCode

internal class RequestRegistry {
    private val lock = Any()
    private var activeRequest: ActiveRequest? = null
    /**
     * The generation makes tokens distinct even when the same requestId is registered twice:
     * registering "a" twice gives ("a",1) and then ("a",2), so a claim made for ("a",1) no longer
     * matches.
     */
    private var generation = 0L
    
    fun register(requestId: String, callback: ShareEventListener): RequestToken {
        val (token, previous) = synchronized(lock) {
            val token = RequestToken(requestId, ++generation)
            val previous = activeRequest
            activeRequest = ActiveRequest(token, callback)
            token to previous
        }
        // The superseded request is notified outside the lock
        previous?.callback?.onDismiss()
        return token
    }
    
    fun cancel(requestId: String): Boolean = withRequest(requestId) { it.onCancel() }
    
    /**
     * Returns null when nothing is active, when the token has been superseded, or when the token
     * is already claimed, so a second claim on the same token gets null.
     */
    fun claimLaunch(token: RequestToken): LaunchClaim? = synchronized(lock) {
        val request = activeRequest ?: return null
        if (request.token != token || request.launchClaimed) return null
        request.launchClaimed = true
        LaunchClaim(token)
    }
    
    fun complete(requestId: String): Boolean = withRequest(requestId) { it.onComplete() }
    
    fun fail(requestId: String, errorCode: ShareErrorCode): Boolean =
        withRequest(requestId) { it.onResult(errorCode) }
    
    fun failClaimed(claim: LaunchClaim, errorCode: ShareErrorCode): Boolean =
        withClaim(claim) { it.onResult(errorCode) }
    
    /**
     * The launch lambda runs while the lock is held, so concurrent register or finish calls wait
     * for it; null means the claim is no longer current, and otherwise the result is the lambda's
     * own.
     */
    fun launchClaimed(claim: LaunchClaim, launch: () -> Boolean): Boolean? = synchronized(lock) {
        val request = activeRequest ?: return null
        if (request.token != claim.token || !request.launchClaimed) return null
        launch()
    }
    
    private fun withClaim(
        claim: LaunchClaim,
        callback: (ShareEventListener) -> Unit
    ): Boolean {
        // The slot is cleared inside the lock, so only one of several racing finishers gets the
        // listener, and that listener is then called outside the lock.
        val listener = synchronized(lock) {
            val request = activeRequest ?: return false
            if (request.token != claim.token || !request.launchClaimed) return false
            activeRequest = null
            request.callback
        } ?: return false
        callback(listener)
        return true
    }
    
    /**
     * Matching is by requestId alone, ignoring the generation and the launch flag, so a response
     * carrying an id ends whichever registration with that id is current.
     */
    private fun withRequest(requestId: String, callback: (ShareEventListener) -> Unit): Boolean {
        val listener = synchronized(lock) {
            val request = activeRequest ?: return false
            if (request.token.requestId != requestId) return false
            activeRequest = null
            request.callback
        } ?: return false
        callback(listener)
        return true
    }
    
    private data class ActiveRequest(
        val token: RequestToken,
        val callback: ShareEventListener,
        var launchClaimed: Boolean = false
    )
    
    internal data class RequestToken(
        val requestId: String,
        val generation: Long
    )
    
    internal data class LaunchClaim(
        val token: RequestToken
    )
    
    companion object {
        /**
         * Process-wide instance; WeChatResponseHandler uses it by default.
         */
        val instance: RequestRegistry = RequestRegistry()
    }
}
