/*
 * Wraps an outgoing Ktor request body so that bytes read from it are reported to a progress
 * listener. At construction, each supported body variant is turned into a single ByteReadChannel.
 * readFrom wraps that channel with observable, passing the delegate's content length. Length,
 * type, headers and status are forwarded unchanged from the delegate.
 */
package app.net

import io.ktor.client.call.UnsupportedContentTypeException
import io.ktor.client.content.ProgressListener
import io.ktor.client.utils.observable
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.GlobalScope

class ProgressBody(
    private val delegate: OutgoingContent,
    private val callContext: CoroutineContext,
    private val listener: ProgressListener
) : OutgoingContent.ReadChannelContent() {
    /**
     * The channel is built once, when the object is created. For WriteChannelContent, a writer
     * coroutine in callContext runs writeTo, and its read side becomes the content.
     */
    private val content: ByteReadChannel = when (delegate) {
        is OutgoingContent.ByteArrayContent -> ByteReadChannel(delegate.bytes())
        is OutgoingContent.NoContent -> ByteReadChannel.Empty
        is OutgoingContent.ReadChannelContent -> delegate.readFrom()
        is OutgoingContent.WriteChannelContent -> GlobalScope.writer(callContext, autoFlush = true) {
            delegate.writeTo(channel)
        }.channel
        else -> throw UnsupportedContentTypeException(delegate)
    }

    /**
     * A null length is passed on to observable as an unknown total.
     */
    override val contentLength: Long? get() = delegate.contentLength
    override val contentType: ContentType? get() = delegate.contentType
    override val headers: Headers get() = delegate.headers
    override val status: HttpStatusCode? get() = delegate.status

    override fun readFrom(): ByteReadChannel {
        return content.observable(callContext, contentLength, listener)
    }
}
