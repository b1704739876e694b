/*
 * Defines callbacks for incoming HTTP/2 request headers, response headers, data and resets per
 * stream id, with a shared no-op implementation that accepts everything.
 */
package http2

import okhttp3.internal.http2.ErrorCode
import okio.BufferedSource

interface Http2Listener {
    fun onRequestHeaders(streamId: Int, requestHeaders: List<Any?>): Boolean

    fun onResponseHeaders(
        streamId: Int,
        responseHeaders: List<Any?>,
        inFinished: Boolean,
    ): Boolean

    fun onData(
        streamId: Int,
        source: BufferedSource,
        byteCount: Int,
        inFinished: Boolean,
    ): Boolean

    fun onReset(streamId: Int, errorCode: ErrorCode)

    companion object {
        // JvmField exposes the shared instance as a static field for Java callers.
        @JvmField
        val noOpListener: Http2Listener = NoOpListener()
    }
}

private class NoOpListener : Http2Listener {
    override fun onRequestHeaders(
        streamId: Int,
        requestHeaders: List<Any?>,
    ): Boolean {
        return true
    }

    override fun onResponseHeaders(
        streamId: Int,
        responseHeaders: List<Any?>,
        inFinished: Boolean,
    ): Boolean {
        return true
    }

    override fun onData(
        streamId: Int,
        source: BufferedSource,
        byteCount: Int,
        inFinished: Boolean,
    ): Boolean {
        // Skips exactly byteCount bytes so the source is left at the end of this data even though
        // the data is ignored.
        source.skip(byteCount.toLong())
        return true
    }

    override fun onReset(
        streamId: Int,
        errorCode: ErrorCode,
    ) {
    }
}
