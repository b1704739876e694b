/*
 * Loads bitmaps for sharing from two sources: the bundled app icon, decoded from resources, or a
 * remote image fetched through Coil's singleton image loader. Each result is wrapped in
 * AndroidLoadedBitmap as a Renderer, and the ShareRequestHandler overrides simply delegate to the
 * two loaders. Both paths catch any thrown error, log only its class name and return null.
 */
package app.share

import android.app.Application
import android.graphics.BitmapFactory
import app.resources.DrawableIds
import coil3.BitmapImage
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware

internal class AndroidBitmapLoader(
    private val application: Application
) : ShareRequestHandler {
    override fun getRequest(): Renderer? = loadAppIconBitmap()

    override suspend fun submit(remoteImageRequest: RemoteImageRequest): Renderer? = loadRemoteBitmap(remoteImageRequest)
    
    fun loadAppIconBitmap(): Renderer? {
        return runCatching {
            // decodeResource returns null when the resource cannot be decoded, which yields a null
            // Renderer without any warning being logged.
            BitmapFactory.decodeResource(application.resources, DrawableIds.APP_ICON)
                ?.let(::AndroidLoadedBitmap)
        }.onFailure {
            ShareLogger.logWarning(
                "loadAppIconBitmap: failed, error=${it.javaClass.simpleName}"
            )
        }.getOrNull()
    }
    
    suspend fun loadRemoteBitmap(request: RemoteImageRequest): Renderer? {
        return runCatching {
            val imageRequest = ImageRequest.Builder(application)
                    .data(request.imageUrl)
                    .size(1024)
                    .allowHardware(request.allowHardware)
                    .build()
            
            // execute suspends until the request finishes; Coil reports load failures as an
            // ErrorResult rather than throwing, so those fall through the cast below to null
            // without being logged.
            val response = SingletonImageLoader.get(application)
                .execute(imageRequest)
            
            // Only a successful result carrying a bitmap image is usable
            ((response as? SuccessResult)?.image as? BitmapImage)
                ?.bitmap
                ?.let(::AndroidLoadedBitmap)
        }.onFailure {
            ShareLogger.logError(
                "loadRemoteBitmap: failed, error=${it.javaClass.simpleName}"
            )
        }.getOrNull()
    }
}
