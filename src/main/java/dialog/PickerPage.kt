package dialog

/** The page PhotoAlbumPicker shows: the permission request, or the album with its photos. */
internal enum class PickerPage {
    Permission,
    Album
}
