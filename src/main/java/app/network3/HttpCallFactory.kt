package app.network3

/** A request made by an [HttpCallFactory], ready to be sent. */
interface HttpCall

/** Makes calls for a network tool and is told when each has finished. */
interface HttpCallFactory {
    fun newCall(
        method: String,
        url: String,
        headers: List<Header>,
        body: String,
        timeoutMs: Long,
    ): HttpCall?

    fun enqueue(
        call: HttpCall,
        result: DeveloperToolsNetworkResult,
        durationMs: Long,
    )
}
