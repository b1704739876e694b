package app.network3

/** Decides whether a request for [api] may go on; the answer arrives through the callback. */
interface RequestGate {
    fun request(api: String, callback: ResultCallback): Cancellable
}
