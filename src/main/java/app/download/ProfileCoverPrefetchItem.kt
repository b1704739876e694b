/*
 * Pairs a remote image with a pixel count; CoverPrefetcher skips counts below one.
 */
package app.download

import app.image.RemoteImage

internal data class ProfileCoverPrefetchItem(val image: RemoteImage, val pixels: Int)
