package app.home2

import app.image.RemoteImage

/** Starts loading [image] at [target] size; null when no request was started. */
fun interface ImageRequestExecutor {
    fun execute(image: RemoteImage, target: TargetSize): ImageRequest?
}
