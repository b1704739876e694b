/*
 * Registers the image loader's mappers, fetcher factories and video decoders on a coil3
 * ComponentRegistry.Builder, and adds two ImageRequest helpers that call prepare() before reading
 * the request. addComponents sizes a single Buffering from the config through CacheSizer and hands
 * it to the video factories. The thumbnail fetcher is added only when shouldUseVideoDecoder
 * passes, while the frame decoder factory is added on every call.
 */
package app.imageloader

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import app.resource.ResourceUriMapper
import coil3.ComponentRegistry
import concurrent.Awaitable
import decoding.DraftActionMapper
import decoding.VideoFrameDecoderFactory
import decoding.VideoThumbnailFetcherFactory
import fetching.BitmapFetcherFactory
import fetching.ContentFetcherFactory
import fetching.DrawableFetcherFactory
import fetching.ResourceFetcherFactory
import fetching.StringFetcherFactory
import geometry.Rect
import mapping.IntegerMapper
import mapping.UriMapper
import request.ComposerHost
import request.ComposerHostImpl
import request.ImageRequest
import request.ImageRequestBuilder
import throttling.Buffering

/**
 * 向组件构建器注册映射器、键生成器、获取器与解码器
 *
 * @param builder 组件构建器
 * @param songInfo 配置，用于确定共享的 Buffering 大小与解码模式
 * @return 更新后的构建器
 */
fun addComponents(
    builder: ComponentRegistry.Builder,
    songInfo: MusicModeMapper.Config,
): ComponentRegistry.Builder {
    // 注册映射器
    builder.add(UriMapper(), Uri::class)
    builder.add(IntegerMapper(), Int::class)
    builder.add(ResourceUriMapper(), coil3.Uri::class)

    // 注册 FetcherFactory
    builder.add(ResourceFetcherFactory(), coil3.Uri::class)
    // Three fetcher factories are keyed on coil3.Uri, and coil tries them in the order they were
    // added, so ResourceFetcherFactory gets the first chance, then StringFetcherFactory, then
    // ContentFetcherFactory.
    builder.add(StringFetcherFactory(), coil3.Uri::class)
    builder.add(ContentFetcherFactory(), coil3.Uri::class)
    builder.add(DrawableFetcherFactory(), Drawable::class)
    builder.add(BitmapFetcherFactory(), Bitmap::class)

    // The cache size is derived only from the config, via CacheSizer.size.
    val imageCacheConfig =
        Buffering.create(
            CacheSizer.size(
                config = songInfo,
            ),
        )

    // 两个解码器共享同一个 Buffering 实例
    if (shouldUseVideoDecoder(songInfo = songInfo)) {
        builder.add(VideoThumbnailFetcherFactory(imageCacheConfig))
    }
    // This factory is registered even below SDK 29. It takes the same CacheSizer.kind value that
    // shouldUseVideoDecoder checks.
    builder.add(
        VideoFrameDecoderFactory(
            imageCacheConfig,
            CacheSizer.kind(config = songInfo),
        ),
    )

    return builder
}

/**
 * 判断是否注册 VideoThumbnailFetcherFactory
 *
 * 规则：
 * SDK 不低于 29，且解码模式为 DraftActionMapper.PRIMARY 或 DraftActionMapper.SECONDARY 时返回 true。
 */
private fun shouldUseVideoDecoder(songInfo: MusicModeMapper.Config): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Build.VERSION_CODES.Q is API 29, so older devices fall to the false branch without
        // reading the config.
        when (CacheSizer.kind(songInfo)) {
            DraftActionMapper.PRIMARY, DraftActionMapper.SECONDARY -> true
            else -> false
        }
    } else {
        false
    }

/**
 * 为请求创建包装给定任务的 ComposerHost
 */
fun ImageRequest.createSourceFetcher(job: Awaitable): ComposerHost {
    // prepare() runs before the host is built, and every call wraps the job in a new
    // ComposerHostImpl.
    prepare()
    return ComposerHostImpl(job)
}

/**
 * 判断请求源是否为 Rect，或能否解析出源
 */
fun ImageRequest.isSpecialSource(): Boolean {
    prepare()
    // A Rect source returns true at once, so resolveSource is only consulted for other sources.
    return (source() is Rect) || (ImageRequestBuilder.resolveSource(this) != null)
}
