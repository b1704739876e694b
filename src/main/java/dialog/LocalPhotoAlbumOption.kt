/*
 * A selectable photo album whose id may be null, with count and cover that may be left out.
 */
package dialog

import android.net.Uri

internal data class LocalPhotoAlbumOption(
    val id: String?,
    val title: String,
    val photoCount: Int = 0,
    val coverUri: Uri? = null
)
