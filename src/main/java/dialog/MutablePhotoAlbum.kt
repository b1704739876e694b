/*
 * A photo album in which only photoCount can change after creation.
 */
package dialog

import android.net.Uri

internal data class MutablePhotoAlbum(
    val id: String,
    val title: String,
    var photoCount: Int,
    val coverUri: Uri
)
