package app.download

/** The Mine page's song tabs, in pager order. */
enum class ProfileTab {
    Works,
    Published,
    Collected,
    Liked,
}
