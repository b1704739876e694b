package content.convert

import io.ktor.http.content.NullBody
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.parseHeaderValue
import io.ktor.serialization.ContentConverter
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.ByteReadChannel
import java.nio.charset.Charset

/**
 * The charset found by [findCharset], or [defaultCharset] if none is found.
 */
public fun Headers.charsetOrDefault(defaultCharset: Charset = Charsets.UTF_8): Charset = findCharset(defaultCharset) ?: defaultCharset

/**
 * The first supported charset named in the [HttpHeaders.ContentType] header.
 *
 * @return that [Charset], [defaultCharset] for `*`, or null if none is supported.
 */
public fun Headers.findCharset(defaultCharset: Charset): Charset? {
    // Content-Type values are checked in order. The first supported charset wins, and unsupported
    // names are skipped.
    for (header in parseHeaderValue(get(HttpHeaders.ContentType))) {
        val charsetHeaderValue = header.params.firstOrNull { it.name.equals("charset", ignoreCase = true) }?.value ?: continue

        // Checked before isSupported, which throws on `*` because it is not a legal charset name.
        if (charsetHeaderValue == "*") {
            return defaultCharset
        }

        if (Charset.isSupported(charsetHeaderValue)) {
            return Charset.forName(charsetHeaderValue)
        }
    }

    return null
}

public suspend fun convertBody(
    renderers: List<ContentConverter>,
    channel: ByteReadChannel,
    typeToken: TypeInfo,
    charset: Charset,
): Any? {
    // The flow is lazy, so renderers run in order and stop at the first non-null result or once
    // channel.isClosedForRead is true.
    val receiveFlow = renderers.asFlow().map { renderer -> renderer.deserialize(charset, typeToken, channel) }
    return receiveFlow.firstOrNull { it != null || channel.isClosedForRead }
        ?: if (channel.isClosedForRead) {
            if (typeToken.kotlinType?.isMarkedNullable == true) {
                NullBody
            } else {
                throw ConversionException(
                    "No suitable converter found for $typeToken",
                )
            }
        } else {
            channel
        }
}
