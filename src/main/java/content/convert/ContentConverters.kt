package content.convert

import body.NullBody
import flow.asFlow
import flow.firstOrNull
import flow.map
import http.HeaderValueParser
import http.HttpHeaders
import http.ResponseHeaders
import io.ktor.utils.io.f_2
import reflect.TypeToken
import java.nio.charset.Charset

/**
 * The charset found by [findCharset], or [defaultCharset] if none is found.
 */
public fun ResponseHeaders.charsetOrDefault(defaultCharset: Charset = Charsets.UTF_8): Charset = findCharset(defaultCharset) ?: defaultCharset

/**
 * The first supported charset named in the [HttpHeaders.ContentType] header.
 *
 * @return that [Charset], [defaultCharset] for `*`, or null if none is supported.
 */
public fun ResponseHeaders.findCharset(defaultCharset: Charset): Charset? {
    // Content-Type values are checked in order. The first supported charset wins, and unsupported
    // names are skipped.
    for (header in HeaderValueParser.parse(get(HttpHeaders.ContentType))) {
        val charsetHeaderValue = header.value()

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
    renderers: List<Renderer>,
    channel: f_2,
    typeToken: TypeToken,
    charset: Charset,
): Any? {
    // The flow is lazy, so renderers run in order and stop at the first non-null result or once
    // channel.p() is true.
    val receiveFlow = renderers.asFlow().map { renderer -> renderer.convert(charset, typeToken, channel) }
    return receiveFlow.firstOrNull { it != null || channel.p() }
        ?: if (channel.p()) {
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
