package app.net

import dj.Comment
import fj.ClientSettings
import fj.ContentType
import fj.ResponseHeaders
import gj.Renderer
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writer
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function3
import wj.DefaultSessionRefresher

class ProgressBody(
    private val delegate: Renderer,
    private val callContext: CoroutineContext,
    private val listener: Function3<Any?, Any?, Any?, Unit>
) : Renderer.ReadChannel() {
    /**
     * Built once per instance. A WriteChannel delegate is fed by a coroutine in callContext, with
     * autoFlush so bytes reach the reader as they are written.
     */
    private val content: ByteReadChannel = when (delegate) {
        is Renderer.Bytes -> ByteReadChannel(delegate.bytes())
        is Renderer.Empty -> ByteReadChannel.Empty
        is Renderer.ReadChannel -> delegate.readFrom()
        is Renderer.WriteChannel -> DefaultSessionRefresher.writer(callContext, autoFlush = true) {
            delegate.writeTo(channel)
        }.channel
    }

    /**
     * These values come straight from the delegate, so wrapping leaves length, type and headers
     * unchanged.
     */
    override val contentLength: Long? get() = delegate.contentLength
    override val contentType: ContentType get() = delegate.contentType
    override val headers: ResponseHeaders get() = delegate.headers
    override val clientSettings: ClientSettings get() = delegate.clientSettings

    override fun readFrom(): ByteReadChannel {
        return Comment.wrap(content, callContext, contentLength, listener)
    }
}
