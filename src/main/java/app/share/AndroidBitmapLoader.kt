package app.share

import android.app.Application
import android.graphics.BitmapFactory
import app.resources.DrawableIds
import app.imageloader.a_2
import app.imageloader.c0_2
import p5.f_2
import p5.h_2
import p5.r_2

internal class AndroidBitmapLoader(
    private val application: Application
) : ShareRequestHandler {
    
    /**
     * A null result covers both an undecodable resource and a thrown exception. Only the exception
     * class name is logged.
     */
    override fun loadAppIconBitmap(): LoadedBitmap? {
        return runCatching {
            BitmapFactory.decodeResource(application.resources, DrawableIds.APP_ICON)
                ?.let(::AndroidLoadedBitmap)
        }.onFailure {
            ShareLogger.logWarning(
                "loadAppIconBitmap: failed, error=${it.javaClass.simpleName}"
            )
        }.getOrNull()
    }
    
    /**
     * Any failure in building or executing the request yields null instead of propagating.
     */
    override suspend fun loadRemoteBitmap(request: RemoteImageRequest): LoadedBitmap? {
        return runCatching {
            val imageRequest = h_2.a(
                f_2.a_2(application)
                    .c(request.imageUrl)
                    .n(1024),
                request.allowHardware
            ).a()
            
            val response = c0_2.a(application)
                .a(imageRequest)
            
            // Only a successful result carrying a bitmap image is usable
            ((response as? r_2)?.b() as? a_2)
                ?.c()
                ?.let(::AndroidLoadedBitmap)
        }.onFailure {
            ShareLogger.logError(
                "loadRemoteBitmap: failed, error=${it.javaClass.simpleName}"
            )
        }.getOrNull()
    }
}
