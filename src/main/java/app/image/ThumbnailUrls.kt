/*
 * Rewrites image URLs for two recognized host families so the server returns a resized,
 * recompressed variant, and decides when a decoded bitmap's own size should replace the requested
 * one. buildUrl dispatches on the lowercased host: one host gets a size suffix in the path, chosen
 * from a fixed step list, and the other gets a processing query parameter. Any other host, or a
 * source that cannot be parsed, comes back unchanged. buildPlaceholderUrl reuses buildUrl with a
 * 32x32 crop at quality 30.
 */
package app.image

import java.net.URI

object ThumbnailUrls {
    private val sizeSuffixRegex =
        """_\d+x\d+(q\d+)?\.(jpe?g|png|webp)$""".toRegex(RegexOption.IGNORE_CASE)
    /**
     * Ascending sizes; the first one at least as large as the larger requested dimension is used,
     * and 1440 caps anything bigger.
     */
    private val sizeSteps = listOf(32, 64, 100, 150, 200, 300, 400, 480, 600, 640, 800, 960, 1080, 1200, 1440)

    fun fitSize(
        requestedWidth: Int,
        requestedHeight: Int,
        bitmapWidth: Int,
        bitmapHeight: Int,
        usesCdnSizeVariant: Boolean,
    ): Pair<Int, Int> {
        if (!usesCdnSizeVariant || bitmapWidth <= 0 || bitmapHeight <= 0) {
            return requestedWidth to requestedHeight
        }
        // Example: a 300x200 request on a 320x400 bitmap passes 300 >= 288 but fails 200 >= 220,
        // so the requested size is kept.
        val coversSlot = requestedWidth >= bitmapWidth * 0.9 && requestedHeight >= bitmapHeight * 0.55
        return if (coversSlot) bitmapWidth to bitmapHeight else requestedWidth to requestedHeight
    }

    fun isCoverNamespace(namespace: String): Boolean {
        val normalized = namespace.trim().lowercase()
        return normalized.contains("cover") ||
            normalized == "create-reference" ||
            normalized == "create-library"
    }

    fun buildUrl(
        source: String,
        widthDp: Int,
        heightDp: Int,
        cropToFill: Boolean,
        quality: Int = 80,
    ): String? {
        // Only quality 30 or 80 is accepted; other values and non-positive sizes give null rather
        // than the source.
        if (widthDp <= 0 || heightDp <= 0 || quality !in listOf(30, 80)) return null
        val uri = try {
            URI(source)
        } catch (e: Throwable) {
            return source
        }
        val host = uri.host?.lowercase() ?: return source

        if (host == "img.alicdn.com") {
            // Strip an existing size suffix and request the smallest step that covers the target.
            val normalizedPath = sizeSuffixRegex.replace(uri.rawPath ?: "", "")
            // After stripping, only .jpg paths are rewritten; a .png or .webp path gives null.
            if (!normalizedPath.endsWith(".jpg", ignoreCase = true)) return null
            val size = sizeSteps.firstOrNull { it >= maxOf(widthDp, heightDp) } ?: 1440
            return buildString {
                append(uri.scheme)
                append("://")
                append(uri.rawAuthority)
                append(normalizedPath)
                append("_${size}x${size}q$quality.jpg")
                uri.rawQuery?.let { append("?").append(it) }
                uri.rawFragment?.let { append("#").append(it) }
            }
        }

        if (host == "cdn.imagehost.example" || host.endsWith(".mediahost.example")) {
            // Dividing instead of multiplying keeps the area check within Int range; for example,
            // 4096x4097 fails because 4096 > 16777216 / 4097, which is 4095.
            if (widthDp > 16383 || heightDp > 16383 || widthDp > 16_777_216 / heightDp) return null
            val process = if (cropToFill) "resize,m_fill,w_$widthDp,h_$heightDp" else "resize,w_$widthDp"
            // Replace any existing x-oss-process parameter with the requested one.
            val query = (uri.rawQuery ?: "")
                .split('&')
                .filter { it.isNotEmpty() && it.substringBefore('=') != "x-oss-process" } +
                "x-oss-process=image/$process/quality,q_$quality/format,webp"
            val base = source.substringBefore('#').substringBefore('?')
            return "$base?${query.joinToString("&")}" + (uri.rawFragment?.let { "#$it" } ?: "")
        }

        return source
    }

    fun buildPlaceholderUrl(source: String): String? {
        val host = try {
            URI(source).host?.lowercase()
        } catch (e: Throwable) {
            return null
        }
        return when {
            host == "img.alicdn.com" -> buildUrl(source, 32, 32, true, quality = 30)
            host == "cdn.imagehost.example" || host?.endsWith(".mediahost.example") == true -> {
                buildUrl(source, 32, 32, true, quality = 30)
            }
            else -> null
        }
    }
}
