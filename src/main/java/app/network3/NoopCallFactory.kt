package app.network3

/** Call factory that creates no calls and ignores finished ones. */
internal object NoopCallFactory : HttpCallFactory {
    override fun newCall(
        method: String,
        url: String,
        headers: List<Header>,
        body: String,
        timeoutMs: Long,
    ): HttpCall? = null

    override fun enqueue(
        call: HttpCall,
        result: DeveloperToolsNetworkResult,
        durationMs: Long,
    ) {
    }
}
