package app.download

/** What the Mine page lists: the song tabs (Music) or the user's playlists. */
enum class ContentKind {
    Music,
    Playlists,
}
