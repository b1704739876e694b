/*
 * Keeps the requests for the in-app network inspector. A plugin gets a fresh entry from
 * instrumentation() and fills it with recordRequest, which also appends the entry to the shared
 * log. Later the plugin sets the outcome with recordResult. The log is a bounded queue guarded by
 * its own lock, and entries() hands out a copy, so a reader never iterates the live queue.
 */
package app.network3

import io.ktor.client.statement.HttpResponse

/** One request seen by [DeveloperToolsNetworkPlugin] and, once it has ended, its result. */
class DeveloperToolsNetworkEntry {
    var method: String = ""
        private set
    var url: String = ""
        private set
    var requestHeaders: List<Header> = emptyList()
        private set
    var requestBody: String = ""
        private set
    var requestTimestampMs: Long = 0L
        private set

    /**
     * Null until recordResult runs, so a null result marks a request that has not ended yet; the
     * outcome and its time are volatile so a reader sees them once they are set.
     */
    @Volatile
    var result: DeveloperToolsNetworkResult? = null
        private set

    @Volatile
    var resultTimestampMs: Long = 0L
        private set

    fun recordRequest(method: String, url: String, headers: List<Header>, body: String, timestampMs: Long) {
        this.method = method
        this.url = url
        this.requestHeaders = headers
        this.requestBody = body
        this.requestTimestampMs = timestampMs
        // The entry joins the log only after its request fields are set, so a listed entry carries
        // its method, URL, headers and body.
        DeveloperToolsNetworkLog.add(this)
    }

    fun recordResult(response: HttpResponse?, result: DeveloperToolsNetworkResult, timestampMs: Long) {
        this.resultTimestampMs = timestampMs
        this.result = result
    }
}

/** The recent requests for the in-app network inspector, newest last, at most [MAX_ENTRIES]. */
object DeveloperToolsNetworkLog {
    private const val MAX_ENTRIES = 200
    private val recorded = ArrayDeque<DeveloperToolsNetworkEntry>()

    /** A new entry for one request. */
    fun instrumentation(): DeveloperToolsNetworkEntry = DeveloperToolsNetworkEntry()

    fun entries(): List<DeveloperToolsNetworkEntry> = synchronized(recorded) { recorded.toList() }

    fun clear() {
        synchronized(recorded) { recorded.clear() }
    }

    internal fun add(entry: DeveloperToolsNetworkEntry) {
        synchronized(recorded) {
            recorded.addLast(entry)
            // Oldest entries go first: with 200 entries held, adding one more removes the earliest
            // request.
            while (recorded.size > MAX_ENTRIES) recorded.removeFirst()
        }
    }
}
