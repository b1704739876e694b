package app.network3

/** Lets every request through without security handling. */
object PassThroughService : NetworkService {
    override fun dispatch(
        requestCode: Int,
        headers: List<HeaderItem>,
        callback: NetworkSecurityCallback,
    ) {
        callback.onAction(NetworkSecurityAction(ResultAction.PassThrough))
    }

    override fun fetchEmpty(
        request: NetworkSecurityRequest,
        signingInput: NetworkSecuritySigningInput?,
    ): List<NetworkSecurityRequest> = emptyList()
}
