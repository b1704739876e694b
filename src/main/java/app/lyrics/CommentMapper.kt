package app.lyrics

/** Where one lyric row was laid out in the lyrics scroll content: its top offset and height, in px. */
internal data class CommentMapper(val top: Float, val height: Float)
